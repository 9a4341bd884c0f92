/*
 * Turns a failed Rust call's error into a Kotlin exception. intoException checks the failure flag
 * and reads the error message. It then maps codes 1 through 14 onto the matching ErrorException
 * subclass.
 */
package uniffi.nimbus

internal open class Error: RustError() {
    class ByReference : Error(), RustErrorReference

    override fun <E: Exception> intoException(): E {
        // Converting a result whose isFailure is false is treated as a bug and throws instead.
        if (!this.isFailure) {
            throw RuntimeException("[Bug] intoException called on non-failure!");
        }
        // The message is read before the code is matched, so it is fetched even when the code
        // turns out to be unknown.
        val message = this.consumeErrorMessage()

        // Example: code 6 gives InvalidExpression with the Rust message, and any code outside 1–14
        // throws RuntimeException.
        return when (code) {
            1 -> ErrorException.InvalidPersistedData(message) as E
            2 -> ErrorException.RkvError(message) as E
            3 -> ErrorException.IOError(message) as E
            4 -> ErrorException.JSONError(message) as E
            5 -> ErrorException.EvaluationError(message) as E
            6 -> ErrorException.InvalidExpression(message) as E
            7 -> ErrorException.InvalidFraction(message) as E
            8 -> ErrorException.TryFromSliceError(message) as E
            9 -> ErrorException.EmptyRatiosError(message) as E
            10 -> ErrorException.OutOfBoundsError(message) as E
            11 -> ErrorException.UrlParsingError(message) as E
            12 -> ErrorException.RequestError(message) as E
            13 -> ErrorException.ResponseError(message) as E
            14 -> ErrorException.InvalidExperimentResponse(message) as E
            else -> throw RuntimeException("Invalid error received...")
        }
    }

    
}
