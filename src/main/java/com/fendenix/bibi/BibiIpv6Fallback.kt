package com.fendenix.bibi

/**
 * Поднимает интерфейс сначала с IPv6; если система его не приняла, повторяет попытку без IPv6.
 * Отсутствие разрешения VPN (`CODE_NO_PERMISSION`) пробрасывается сразу.
 */
object BibiIpv6Fallback {
  const val ADDRESS = "fd62:6962:6962::1"
  const val PREFIX = 64
  const val CODE_NO_PERMISSION = "vpn_permission_missing"

  fun <T> establish(
    note: (String) -> Unit,
    attempt: (withIpv6: Boolean) -> T,
  ): T {
    // Only BibiTunnelException triggers the retry; any other exception from the IPv6 attempt
    // propagates unchanged.
    try {
      val result = attempt(true)
      note("IPv6: заведён в туннель ($ADDRESS/$PREFIX, ::/0)")
      return result
    } catch (e: BibiTunnelException) {
      // Без разрешения VPN повтор без IPv6 не поможет
      if (e.code == CODE_NO_PERMISSION) throw e
      note(
        "IPv6: система не приняла интерфейс с IPv6 (${e.code}) — туннель поднят БЕЗ него, " +
          "трафик IPv6 пойдёт мимо туннеля",
      )
      // If this attempt also fails, its exception propagates; there is no third try.
      val result = attempt(false)
      note("IPv6: интерфейс без IPv6")
      return result
    }
  }
}
