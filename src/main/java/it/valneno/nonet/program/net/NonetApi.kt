/*
 * Suspend HTTP client for the program backend: each call sends a JSON request and returns
 * ApiResult.Ok with a parsed value or ApiResult.Err with an ApiError. The public methods build a
 * JSONObject payload and then either call the shared get or post, or, for the two activation
 * calls, run the same connection steps inline. All of these switch to Dispatchers.IO. A 2xx body
 * is parsed into JSON and mapped; any other status goes through parseError; any thrown exception
 * becomes a NETWORK error with httpStatus -1. The only shared state is baseUrl, fixed at
 * construction, and every connection is disconnected in a finally block.
 */
package it.valneno.nonet.program.net

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Client HTTP minimale del backend.
 *
 * - **base URL via override** con fallback al default.
 * - **chiamate in IO dispatcher**, sempre bloccanti su `HttpURLConnection`.
 */
class NonetApi(
    private val appContext: Context,
    baseUrlOverride: String? = null,
) {

    /** URL base dell'API (the system property `nonet.api.baseUrl` points it at another server). */
    private val baseUrl: String =
        baseUrlOverride ?: defaultBaseUrl()

    /**
     * Evaluated once, inside the baseUrl initializer and only when no override is given, so
     * setting the system property after construction has no effect on an existing instance.
     */
    private fun defaultBaseUrl(): String =
        System.getProperty("nonet.api.baseUrl") ?: "https://backend.example"

    /**
     * Attiva un codice di accesso. Il backend può rispondere `200` con il
     * bootstrap del programma oppure `4xx/5xx` con `error.userMessage`.
     * In caso di rete i chiamanti vedono il [ApiError] dedicato.
     */
    suspend fun activateCode(
        code: String,
        deviceId: String,
        appVersion: String,
    ): ApiResult<ActivationResponse> {
        // The payload is built before the switch to the IO dispatcher, since building a JSONObject
        // does no I/O; deviceInfo has the same shape as in sendMagicLink and verifyMagicToken.
        val payload = JSONObject().apply {
            put("code", code)
            put(
                "deviceInfo",
                JSONObject().apply {
                    put("platform", "android")
                    put("appVersion", appVersion)
                    put("deviceId", deviceId)
                },
            )
        }
        // This call does not go through post: it never sends an Authorization header, it always
        // writes a body, and it maps a 2xx response with toActivationResponse.
        return withContext(Dispatchers.IO) {
            val endpoint = endpoint("/activation/verify")
            var connection: HttpURLConnection? = null
            try {
                // A failed cast, a malformed URL or a refused connection all land in the catch
                // below as NETWORK; the timeouts are 15 seconds for connecting and 15 seconds for
                // each blocking read.
                connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    doInput = true
                    doOutput = true
                    connectTimeout = 15_000
                    readTimeout = 15_000
                    setRequestProperty("Accept", "application/json")
                    setRequestProperty("Content-Type", "application/json")
                    // Salta la pagina di avviso mostrata da ngrok ai browser.
                    setRequestProperty("ngrok-skip-browser-warning", "1")
                }

                // The body must be written and the writer closed before responseCode is read,
                // because closing the writer flushes the UTF-8 bytes and responseCode then waits
                // for the server's reply.
                OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use {
                    it.write(payload.toString())
                }

                // For any status of 400 or above, the body is read from errorStream, because
                // inputStream throws on those codes. A 3xx that is not followed is read from
                // inputStream and still goes to parseError.
                val status = connection.responseCode
                val body = readBody(connection, status >= 400)
                if (status in 200..299) {
                    // A blank 2xx body becomes an empty object, so toActivationResponse throws on
                    // the missing "programState" and the caller receives a NETWORK error rather
                    // than INVALID_RESPONSE.
                    val json = if (body.isBlank()) JSONObject() else JSONObject(body)
                    ApiResult.Ok(json.toActivationResponse())
                } else {
                    ApiResult.Err(parseError(status, body))
                }
            } catch (t: Throwable) {
                // The technical text goes into message, and userMessage is the fixed retry text;
                // httpStatus -1 is how callers can tell these errors apart from any server reply.
                ApiResult.Err(
                    ApiError(
                        code = "NETWORK",
                        message = t.message ?: "Errore di rete",
                        userMessage = "Errore di rete. Riprova tra poco.",
                        httpStatus = -1,
                    ),
                )
            } finally {
                // Wrapped in runCatching so that a failure while disconnecting cannot replace the
                // result the try or catch has already produced.
                runCatching { connection?.disconnect() }
            }
        }
    }

    /**
     * Endpoint pubblico di config (versioni minime, manutenzione, versione
     * dei contenuti del programma). Niente JWT.
     */
    suspend fun config(): ApiResult<ConfigResponse> = get(
        path = "/config",
        transform = { json ->
            val programContent = json.getJSONObject("programContent")
            ConfigResponse(
                minAppVersion = json.getString("minAppVersion"),
                recommendedAppVersion = json.getString("recommendedAppVersion"),
                maintenance = json.getBoolean("maintenance"),
                programContentVersion = programContent.getString("contentVersion"),
            )
        },
    )

    /**
     * Comunica al backend lo stato di chiusura di un task.
     */
    suspend fun taskComplete(
        jwt: String,
        eventId: String,
        taskId: String,
        status: String,
        completedAtIso: String,
        podSessionId: String? = null,
        podActualMinutes: Int? = null,
        userNoteLength: Int? = null,
        wasPostponed: Boolean? = null,
    ): ApiResult<Unit> {
        // Optional fields are added only when they are non-null, so the backend sees those keys
        // missing rather than set to null.
        val payload = JSONObject().apply {
            put("eventId", eventId)
            put("taskId", taskId)
            put("status", status)
            put("completedAt", completedAtIso)
            if (podSessionId != null) put("podSessionId", podSessionId)
            if (podActualMinutes != null) put("podActualMinutes", podActualMinutes)
            if (userNoteLength != null) put("userNoteLength", userNoteLength)
            if (wasPostponed != null) put("wasPostponed", wasPostponed)
        }
        // The transform ignores the response, so any 2xx status, even with a blank body, becomes
        // Ok(Unit).
        return post(
            path = "/program/task-complete",
            body = payload,
            jwt = jwt,
            transform = { _ -> Unit },
        )
    }

    /**
     * Richiede al backend di inviare una magic-link email.
     */
    suspend fun sendMagicLink(email: String, deviceId: String, appVersion: String): ApiResult<Unit> {
        // Same deviceInfo shape as the activation calls; unlike those calls, the reply body is
        // discarded.
        val payload = JSONObject().apply {
            put("email", email)
            put("deviceInfo", JSONObject().apply {
                put("platform", "android")
                put("appVersion", appVersion)
                put("deviceId", deviceId)
            })
        }
        // No JWT is passed, so this request carries no Authorization header.
        return post(
            path = "/magic-link/send",
            body = payload,
            jwt = null,
            transform = { _ -> Unit },
        )
    }

    /**
     * Verifica il magic-token. Risponde come activateCode: 200 con
     * ActivationResponse oppure 4xx/5xx con error.
     */
    suspend fun verifyMagicToken(
        magicToken: String,
        deviceId: String,
        appVersion: String,
    ): ApiResult<ActivationResponse> {
        // The payload differs from activateCode only in carrying magicToken instead of code.
        val payload = JSONObject().apply {
            put("magicToken", magicToken)
            put("deviceInfo", JSONObject().apply {
                put("platform", "android")
                put("appVersion", appVersion)
                put("deviceId", deviceId)
            })
        }
        // These steps repeat activateCode line for line with a different path, so a change to
        // either request flow has to be made in both places.
        return withContext(Dispatchers.IO) {
            val endpoint = endpoint("/activation/verify-magic")
            var connection: HttpURLConnection? = null
            try {
                connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    doInput = true
                    doOutput = true
                    connectTimeout = 15_000
                    readTimeout = 15_000
                    setRequestProperty("Accept", "application/json")
                    setRequestProperty("Content-Type", "application/json")
                    setRequestProperty("ngrok-skip-browser-warning", "1")
                }

                OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use {
                    it.write(payload.toString())
                }

                val status = connection.responseCode
                val body = readBody(connection, status >= 400)
                if (status in 200..299) {
                    val json = if (body.isBlank()) JSONObject() else JSONObject(body)
                    ApiResult.Ok(json.toActivationResponse())
                } else {
                    ApiResult.Err(parseError(status, body))
                }
            } catch (t: Throwable) {
                ApiResult.Err(
                    ApiError(
                        code = "NETWORK",
                        message = t.message ?: "Errore di rete",
                        userMessage = "Errore di rete. Riprova tra poco.",
                        httpStatus = -1,
                    ),
                )
            } finally {
                runCatching { connection?.disconnect() }
            }
        }
    }

    /**
     * Esegue il logout del token lato backend.
     */
    suspend fun logout(jwt: String): ApiResult<Unit> =
        post(
            path = "/auth/logout",
            body = JSONObject(),
            jwt = jwt,
            transform = { _ -> Unit },
        )

    /**
     * Registra FCM token per push notifications.
     */
    suspend fun registerPushToken(
        fcmToken: String,
        timezone: String,
        locale: String,
        appVersion: String,
        jwt: String,
    ): ApiResult<Unit> {
        // Unlike the activation payloads, platform and appVersion sit at the top level here, with
        // no deviceInfo wrapper.
        val payload = JSONObject().apply {
            put("fcmToken", fcmToken)
            put("platform", "android")
            put("appVersion", appVersion)
            put("timezone", timezone)
            put("locale", locale)
        }
        return post(
            path = "/device/register-push",
            body = payload,
            jwt = jwt,
            transform = { _ -> Unit },
        )
    }

    /**
     * Disregistra FCM token.
     */
    suspend fun unregisterPushToken(
        fcmToken: String,
        jwt: String,
    ): ApiResult<Unit> {
        // Only the token is sent; the JWT goes in the Authorization header through post.
        val payload = JSONObject().apply {
            put("fcmToken", fcmToken)
        }
        return post(
            path = "/device/unregister-push",
            body = payload,
            jwt = jwt,
            transform = { _ -> Unit },
        )
    }

    // ----- primitive HTTP ---------------------------------------------------

    private suspend fun <T> get(
        path: String,
        transform: (JSONObject) -> T,
    ): ApiResult<T> = withContext(Dispatchers.IO) {
        // The GET helper takes no JWT, so every request made through it is unauthenticated; it
        // sends no body but still declares a JSON Content-Type.
        val endpoint = endpoint(path)
        var connection: HttpURLConnection? = null
        try {
            connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                doInput = true
                doOutput = false
                connectTimeout = 15_000
                readTimeout = 15_000
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("ngrok-skip-browser-warning", "1")
            }

            // With no output stream opened, reading responseCode is what actually connects and
            // sends the GET.
            val status = connection.responseCode
            val body = readBody(connection, status >= 400)
            if (status in 200..299) {
                val json = if (body.isBlank()) JSONObject() else JSONObject(body)
                // transform runs inside the try, so a getString or getJSONObject failure in
                // config's mapping is reported as a NETWORK error.
                ApiResult.Ok(transform(json))
            } else {
                ApiResult.Err(parseError(status, body))
            }
        } catch (t: Throwable) {
            ApiResult.Err(
                ApiError(
                    code = "NETWORK",
                    message = t.message ?: "Errore di rete",
                    userMessage = "Errore di rete. Riprova tra poco.",
                    httpStatus = -1,
                ),
            )
        } finally {
            runCatching { connection?.disconnect() }
        }
    }

    /**
     * Every current caller passes a non-null body; logout passes an empty JSONObject, which is
     * written as "{}".
     */
    private suspend fun <T> post(
        path: String,
        body: JSONObject?,
        jwt: String?,
        transform: (JSONObject) -> T,
    ): ApiResult<T> = withContext(Dispatchers.IO) {
        val endpoint = endpoint(path)
        var connection: HttpURLConnection? = null
        try {
            connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                doInput = true
                // doOutput follows body, so a null body opens no request stream and the write step
                // below is skipped.
                doOutput = (body != null)
                connectTimeout = 15_000
                readTimeout = 15_000
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("ngrok-skip-browser-warning", "1")
                // The Bearer header is set only when a JWT is given, which is the case for the
                // task, logout and push-token calls but not for sendMagicLink.
                if (jwt != null) {
                    setRequestProperty("Authorization", "Bearer $jwt")
                }
            }

            if (body != null) {
                OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use {
                    it.write(body.toString())
                }
            }

            val status = connection.responseCode
            // As in get, errorStream is chosen for status 400 and above, and a read failure yields
            // "".
            val raw = readBody(connection, status >= 400)
            if (status in 200..299) {
                ApiResult.Ok(transform(if (raw.isBlank()) JSONObject() else JSONObject(raw)))
            } else {
                ApiResult.Err(parseError(status, raw))
            }
        } catch (t: Throwable) {
            ApiResult.Err(
                ApiError(
                    code = "NETWORK",
                    message = t.message ?: "Errore di rete",
                    userMessage = "Errore di rete. Riprova tra poco.",
                    httpStatus = -1,
                ),
            )
        } finally {
            runCatching { connection?.disconnect() }
        }
    }

    /**
     * Unlike get and post, this helper is not a suspend function and does not switch dispatcher,
     * so it blocks the calling thread; on Android it must be called off the main thread, or the
     * platform throws NetworkOnMainThreadException.
     */
    private fun <T> execute(
        method: String,
        path: String,
        body: JSONObject?,
        jwt: String?,
        transform: (JSONObject) -> T,
    ): ApiResult<T> {
        val endpoint = endpoint(path)
        var connection: HttpURLConnection? = null
        // try is used as the return expression; the finally block runs after the result is chosen
        // and does not change it.
        return try {
            connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
                requestMethod = method
                doInput = true
                doOutput = (body != null)
                connectTimeout = 15_000
                readTimeout = 15_000
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("ngrok-skip-browser-warning", "1")
                if (jwt != null) {
                    setRequestProperty("Authorization", "Bearer $jwt")
                }
            }

            if (body != null) {
                OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use {
                    it.write(body.toString())
                }
            }

            val status = connection.responseCode
            val raw = readBody(connection, status >= 400)
            if (status in 200..299) {
                ApiResult.Ok(transform(if (raw.isBlank()) JSONObject() else JSONObject(raw)))
            } else {
                ApiResult.Err(parseError(status, raw))
            }
        } catch (t: Throwable) {
            ApiResult.Err(
                ApiError(
                    code = "NETWORK",
                    message = t.message ?: "Errore di rete",
                    userMessage = "Errore di rete. Riprova tra poco.",
                    httpStatus = -1,
                ),
            )
        } finally {
            runCatching { connection?.disconnect() }
        }
    }

    /**
     * Costruisce l'URL finale tramite il parametro `?rest_route=`, con il
     * path `/nonet/v1/...` URL-encoded.
     */
    private fun endpoint(path: String): String {
        // A path without a leading slash gets one, so "config" and "/config" give the same URL.
        val cleanPath = if (path.startsWith("/")) path else "/$path"
        // The whole route is form-encoded, slashes included. For example, "/program/task-complete"
        // becomes "%2Fnonet%2Fv1%2Fprogram%2Ftask-complete", and the result is baseUrl plus
        // "/?rest_route=" plus that text.
        val full = URLEncoder.encode("/nonet/v1$cleanPath", "UTF-8")
        return "$baseUrl/?rest_route=$full"
    }

    /** Legge il corpo della risposta; in caso di errore di lettura restituisce "". */
    private fun readBody(connection: HttpURLConnection, isError: Boolean): String {
        return try {
            // errorStream can be null when the server sends no error body, and in that case the
            // method returns "". Any read failure also yields "", which parseError then reports as
            // an unparseable body.
            val stream = (if (isError) connection.errorStream else connection.inputStream)
                ?: return ""
            stream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } catch (t: Throwable) {
            ""
        }
    }

    /**
     * Maps a non-2xx reply to an ApiError. For example, status 401 with body
     * {"error":{"code":"E1"}} gives code "E1", message "Errore", the default userMessage,
     * requestId "" and httpStatus 401.
     */
    private fun parseError(status: Int, payload: String): ApiError {
        return try {
            // An empty or non-JSON payload throws here and leads to the second INVALID_RESPONSE
            // branch, the one whose message says the body is unparseable.
            val root = JSONObject(payload)
            // optJSONObject returns null when "error" is missing or is not an object, so valid
            // JSON without that object gets the first INVALID_RESPONSE message.
            val errObj = root.optJSONObject("error") ?: return ApiError(
                code = "INVALID_RESPONSE",
                message = "Server returned $status without a parseable error body",
                userMessage = "Errore temporaneo. Riprova.",
                httpStatus = status,
            )
            // Each field falls back to its default when it is missing, so a bare {"error":{}}
            // still produces a complete ApiError that carries the real status.
            ApiError(
                code = errObj.optString("code", "UNKNOWN"),
                message = errObj.optString("message", "Errore"),
                userMessage = errObj.optString("userMessage", "Errore temporaneo. Riprova."),
                requestId = errObj.optString("requestId", ""),
                httpStatus = status,
            )
        } catch (t: Throwable) {
            // Any exception while parsing is caught here, so parseError never throws, and the
            // callers' catch cannot relabel a server error as NETWORK.
            ApiError(
                code = "INVALID_RESPONSE",
                message = "Server returned $status, body unparseable",
                userMessage = "Errore temporaneo. Riprova.",
                httpStatus = status,
            )
        }
    }

    /**
     * Costruisce ActivationResponse dal JSON verificando strictamente ogni campo.
     * Se un campo manca lancia JSONException, che i chiamanti convertono in un
     * ApiError di rete.
     */
    private fun JSONObject.toActivationResponse(): ActivationResponse {
        // Both nested sections are fetched first, so a reply missing either one fails before any
        // top-level field is read.
        val programState = getJSONObject("programState")
        val programContent = getJSONObject("programContent")
        // Every value uses a strict getter, so one missing key makes the whole response fail.
        // userId is read as a Long, and jwtExpiresAt and startedAt are kept as raw strings, with
        // no date parsing.
        return ActivationResponse(
            userId = getLong("userId"),
            email = getString("email"),
            level = getInt("level"),
            hasPod = getBoolean("hasPod"),
            jwt = getString("jwt"),
            jwtExpiresAt = getString("jwtExpiresAt"),
            currentWeek = programState.getInt("currentWeek"),
            currentDay = programState.getInt("currentDay"),
            startedAt = programState.getString("startedAt"),
            contentVersion = programContent.getString("contentVersion"),
        )
    }
}
