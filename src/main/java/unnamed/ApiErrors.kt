package unnamed

import java.io.IOException

/** An HTTP error answer of the API, with the server's error code. */
class ApiException(val status: Int, val retryAfter: Int, val code: String?, val retryable: Boolean) :
    Exception("HTTP $status ${code.orEmpty()}")

/** The API could not be reached. */
class NetworkException(cause: IOException) : Exception(cause)

/** The server offers no browser sign-in. */
class BrowserSignInException : Exception("Browser sign-in unavailable")
