package it.valneno.nonet.program.net

/**
 * All five fields are required and non-null, including requestId and httpStatus.
 */
data class ApiError(val code: String, val message: String, val userMessage: String,
                    val requestId: String, val httpStatus: Int)
