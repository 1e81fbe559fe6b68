package it.valneno.nonet.program.net

/**
 * With out T, an Err typed ApiResult<Nothing> fits any ApiResult<T>.
 */
sealed interface ApiResult<out T> {
    data class Ok<T>(val value: T) : ApiResult<T>
    data class Err(val error: ApiError) : ApiResult<Nothing>
}

/** A fresh unique id for each event sent to the backend. */
fun newEventId(): String = java.util.UUID.randomUUID().toString()
