package uniffi.nimbus

import com.sun.jna.Structure

/**
 * Error structure passed by reference to native calls.
 */
interface RustErrorReference : Structure.ByReference {
    /**
     * Implemented by the RustError ByReference subclasses, which already provide these members.
     */
    val isFailure: kotlin.Boolean
    fun <E: kotlin.Exception> intoException(): E;
    fun ensureConsumed();
    fun getMessage(): String?;
    fun consumeErrorMessage(): String;

}
