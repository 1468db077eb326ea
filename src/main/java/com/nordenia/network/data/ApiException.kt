/*
 * Exception pairing an HTTP status code with a readable message.
 */
package com.nordenia.network.data

class ApiException(val code: Int, msg: String) : Exception(msg)
