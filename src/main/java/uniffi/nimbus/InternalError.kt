/*
 * Error status whose failures become an InternalException carrying the native message, which is
 * copied and freed during the conversion.
 */
package uniffi.nimbus

public open class InternalError : RustError() {
    internal class ByReference: InternalError(), RustErrorReference

    @Suppress("UNCHECKED_CAST")
    override fun <E : Exception> intoException(): E {
        if (!this.isFailure) {
            throw RuntimeException("[Bug] intoException called on non-failure!")
        }
        val message = this.consumeErrorMessage()
        return InternalException(message) as E
    }
}
