package uniffi.nimbus

import com.sun.jna.Pointer
import com.sun.jna.Structure
import java.nio.ByteBuffer
import java.nio.ByteOrder

// This is a helper for safely working with byte buffers returned from the Rust code.
// A rust-owned buffer is represented by its length and a pointer to the underlying data.

@Structure.FieldOrder("len", "data")
open class RustBuffer : Structure() {
    @JvmField var len: Long = 0
    @JvmField var data: Pointer? = null

    class ByValue: RustBuffer(), Structure.ByValue

    companion object {
        internal fun alloc(size: Int): RustBuffer.ByValue = _UniFFILib.INSTANCE.ffi_nimbus_bytebuffer_alloc(size)
        internal fun free(buf: RustBuffer.ByValue) = _UniFFILib.INSTANCE.ffi_nimbus_bytebuffer_free(buf)
    }

    /**
     * Null when data is null. The buffer views native memory instead of copying it, so it must not
     * be used after free. Values in it are read big-endian.
     */
    fun asByteBuffer(): ByteBuffer? =
        this.data?.getByteBuffer(0, this.len)?.also {
            it.order(ByteOrder.BIG_ENDIAN)
        }
}
