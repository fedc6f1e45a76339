@file:JvmName("BibiHttpEngineKt")

package com.fendenix.bibi

private val ERRNO = Regex("""\bE[A-Z]{4,}\b""")
private val LOCAL_ADDRESS = Regex(""" from /\S+ \(port \d+\)""")

/**
 * Текст ошибки в виде `КлассОшибки CODE: сообщение`, не длиннее 200 символов.
 * Errno-код и сообщение ищутся в цепочке причин, не глубже 4 уровней.
 */
internal fun failureText(e: Throwable): String {
  // Only e and at most three causes are read; take(4) also stops a cause chain that loops back on
  // itself.
  val chain = generateSequence(e) { it.cause }.take(4).toList()
  // The first errno-like token anywhere in the chain wins. It needs E plus four or more capitals,
  // e.g. ECONNREFUSED.
  val code = chain.firstNotNullOfOrNull { ERRNO.find(it.message.orEmpty())?.value }
  val head = e.javaClass.simpleName + (code?.let { " $it" }.orEmpty())
  // Локальный адрес сокета из сообщения убираем.
  val text = chain.firstOrNull { !it.message.isNullOrBlank() }?.message
    ?.replace(LOCAL_ADDRESS, "")
  // The 200-character cut applies to the whole result, so a long message is truncated after the
  // header.
  return (if (text != null) "$head: $text" else head).take(200)
}

/**
 * Строгий IPv4: ровно четыре десятичные части 0..255 без ведущих нулей, иначе null.
 */
internal fun parseIPv4(text: String): ByteArray? {
  val parts = text.split('.')
  if (parts.size != 4) return null
  return ByteArray(4) { i ->
    val p = parts[i]
    if (p.isEmpty() || p.length > 3 || !p.all(Char::isDigit)) return null
    val value = p.toInt()
    // Comparing with the round trip rejects leading zeros: "01" parses to 1, and "1" does not
    // equal "01".
    if (value > 255 || p != value.toString()) return null
    value.toByte()
  }
}
