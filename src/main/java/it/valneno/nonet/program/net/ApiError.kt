package it.valneno.nonet.program.net

/**
 * All fields are non-null; requestId is "" when the error was not reported by the server.
 */
data class ApiError(val code: String, val message: String, val userMessage: String,
                    val requestId: String = "", val httpStatus: Int)
