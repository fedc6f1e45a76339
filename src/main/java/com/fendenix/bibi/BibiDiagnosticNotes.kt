package com.fendenix.bibi

/**
 * Формат строк диагностических заметок о попытках подключения.
 * `type` приходит свободной строкой.
 */
object BibiDiagnosticNotes {
  /** Потолок длины заметки, считая завершающее `…`. */
  const val MAX_LENGTH = 180

  /** UUID и любые сплошные токенообразные прогоны длиной от [SECRET_RUN_LENGTH] символов маскируются. */
  private val uuid = Regex("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}")
  const val SECRET_RUN_LENGTH = 16
  /**
   * Hyphen and underscore count as run characters, so base64url tokens of 16 or more characters
   * are masked, while shorter words are kept.
   */
  private val secretRun = Regex("[A-Za-z0-9_-]{$SECRET_RUN_LENGTH,}")

  /** Одна попытка подключения в заметку. */
  fun attempt(type: String, ok: Boolean, ms: Long, error: String?): String =
    if (ok) "vless $type: прошёл за $ms мс"
    else "vless $type: не прошёл за $ms мс — ${error?.takeIf(String::isNotEmpty)?.let(::safe) ?: "причина не сообщена"}"

  /** Отказ с запасным текстом и, если есть, очищенной ошибкой. */
  fun failure(fallback: String, error: String?): String =
    if (error.isNullOrEmpty()) fallback else "$fallback: ${safe(error)}"

  /** Переводы строк заменяются пробелами, текст обрезается по краям, UUID и длинные прогоны
   *  заменяются на `…`, результат укорачивается до [MAX_LENGTH]. */
  fun safe(raw: String): String {
    val s = raw.replace('\n', ' ').replace('\r', ' ').trim()
    // Example: "id 123e4567-e89b-12d3-a456-426614174000 fail" becomes "id … fail".
    val cut = uuid.replace(s, "…")
    val masked = secretRun.replace(cut, "…")
    // Example: 200 masked characters become the first 179 plus "…", which is 180 in total.
    return if (masked.length <= MAX_LENGTH) masked else masked.take(MAX_LENGTH - 1) + "…"
  }
}
