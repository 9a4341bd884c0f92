package uniffi.nimbus

import com.sun.jna.Pointer
import com.sun.jna.Structure

/**
 * Error status filled in by native calls: a non-zero code marks a failure, with an optional message.
 */
@Structure.FieldOrder("code", "message")
open class RustError : Structure() {
    @JvmField var code: Int = 0
    @JvmField var message: Pointer? = null

    open class ByReference : RustError(), RustErrorReference

    val isSuccess: kotlin.Boolean
        get() = code == 0

    val isFailure: kotlin.Boolean
        get() = code != 0

    /**
     * Frees the native message, if any.
     */
    @Synchronized
    fun ensureConsumed() {
        // Set pointer to null when cleaning up
        message?.let {
            _UniFFILib.INSTANCE.ffi_nimbus_string_free(it)
            // Cleared after freeing so a repeated call, or a later getMessage, never touches freed
            // memory.
            message = null
        }
    }

    fun getMessage(): String? = message?.getString(0, "utf8")

    /**
     * Synchronized variant of [getMessage] that also clears up memory.
     */
    @Synchronized
    fun consumeErrorMessage(): String {
        // Throws if the message was never set or was already consumed, so each message can be
        // taken only once.
        val result = getMessage() ?: throw NullPointerException("consumeErrorMessage called with null message!")
        // The message has been copied, so the native one can be freed
        ensureConsumed()
        return result
    }

    open fun <E: Exception> intoException(): E {
        if (!this.isFailure) {
            // It's probably a good idea to always check before attempting to convert a value into
            // an error! This behavior could be useful to avoid isFailure checks.
            throw RuntimeException("[Bug] intoException called on non-failure!");
        }
        // This call only frees the native message before the exception below.
        consumeErrorMessage()
        // Generic errors cannot be converted into a specific exception.
        throw RuntimeException("Generic errors are not implemented yet")
    }
}

/**
 * Runs a native call with its error out-parameter; a failure it reports is thrown as the
 * exception the error type converts it into.
 */
internal inline fun <U, E : RustErrorReference> rustCall(err: E, callback: (E) -> U): U {
    val result = callback(err)
    if (err.isFailure) {
        throw err.intoException<Exception>()
    }
    return result
}

/**
 * A native copy of the string, owned by the native call it is handed to.
 */
internal fun String.lower(): Pointer =
    rustCall(InternalError.ByReference()) { err -> _UniFFILib.INSTANCE.ffi_nimbus_string_alloc_from(this, err) }
