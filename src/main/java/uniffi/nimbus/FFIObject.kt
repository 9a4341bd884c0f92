/*
 * Base for native-backed objects in which a zero handle means the object has been destroyed, so
 * callWithHandle refuses to run the block.
 */
package uniffi.nimbus

import java.util.concurrent.atomic.AtomicLong

abstract class FFIObject(
    internal val handle: AtomicLong
) {
    open fun destroy() {
        this.handle.set(0L)
    }

    internal inline fun <R> callWithHandle(block: (handle: Long) -> R): R {
        val handleValue = this.handle.get()
        if (handleValue == 0L) {
            throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
        }

        return block(handleValue)
    }
}
