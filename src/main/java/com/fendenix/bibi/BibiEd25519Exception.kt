package com.fendenix.bibi

/**
 * Ошибка проверки Ed25519. [code] — стабильный машинный код для JS, [message] — человеческая фраза.
 */
class BibiEd25519Exception(val code: String, message: String) : Exception(message)
