/*
 * Carries an HTTP status code alongside the exception's message.
 */
package com.elvoria.gate

class HttpStatusException(val status: Int, message: String) : Exception(message)
