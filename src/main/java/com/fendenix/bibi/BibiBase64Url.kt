package com.fendenix.bibi

import java.util.Base64

/**
 * Строгий base64url-декодер: допускается только завершающий паддинг '=',
 * символы вне алфавита A-Za-z0-9-_ и длина с остатком 1 по модулю 4 отклоняются
 * с `IllegalArgumentException`.
 *
 * Чистое ядро, без Android → модульный тест.
 */
object BibiBase64Url {

    @JvmStatic
    fun decode(value: String): ByteArray {
        require(value.isNotEmpty()) { "base64url: пустая строка" }
        // Any number of trailing '=' is removed before the checks; an '=' anywhere else fails the
        // alphabet test.
        val str = value.trimEnd('=')
        require(str.all { it in 'A'..'Z' || it in 'a'..'z' || it in '0'..'9' || it == '-' || it == '_' }) {
            "base64url: недопустимый символ"
        }
        // Длина с остатком 1 (после снятия '=') не может быть корректным base64url.
        require(str.length % 4 != 1) { "base64url: недопустимая длина" }
        // The URL decoder accepts the unpadded remainder.
        return Base64.getUrlDecoder().decode(str)
    }
}
