package com.fendenix.bibi

/**
 * Сбой туннеля в виде тройки `(code, class, message)`.
 */
class BibiTunnelException(
    val code: String,
    val errorClass: BibiErrorClass,
    message: String,
) : Exception(message)
