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

// Packing helpers for the wire format: big-endian; a string is an i32 byte count then UTF-8 bytes,
// an optional one byte (0 absent, 1 present) then the value, a sequence an i32 count then the items.

internal fun String.Companion.read(buf: ByteBuffer): String {
    val bytes = ByteArray(buf.getInt())
    buf.get(bytes)
    return String(bytes, Charsets.UTF_8)
}

internal fun String.write(buf: ByteBuffer) {
    val bytes = this.toByteArray(Charsets.UTF_8)
    buf.putInt(bytes.size)
    buf.put(bytes)
}

internal fun String.calculateWriteSize(): Int = Int.SIZE_BYTES + this.toByteArray(Charsets.UTF_8).size

internal fun <T> readOptional(buf: ByteBuffer, read: (ByteBuffer) -> T): T? =
    if (buf.get().toInt() == 0) null else read(buf)

internal fun <T> T?.writeOptional(buf: ByteBuffer, write: (T, ByteBuffer) -> Unit) {
    if (this == null) {
        buf.put(0)
    } else {
        buf.put(1)
        write(this, buf)
    }
}

internal fun <T> T?.calculateWriteSizeOptional(size: (T) -> Int): Int = if (this == null) 1 else 1 + size(this)

internal fun <T> lowerIntoRustBuffer(v: T, size: (T) -> Int, write: (T, ByteBuffer) -> Unit): RustBuffer.ByValue {
    val rbuf = RustBuffer.alloc(size(v))
    write(v, rbuf.asByteBuffer()!!)
    return rbuf
}

internal fun <T> liftFromRustBuffer(rbuf: RustBuffer.ByValue, read: (ByteBuffer) -> T): T {
    try {
        return read(rbuf.asByteBuffer()!!)
    } finally {
        RustBuffer.free(rbuf)
    }
}

internal fun <T> lowerOptional(v: T?, size: (T) -> Int, write: (T, ByteBuffer) -> Unit): RustBuffer.ByValue =
    lowerIntoRustBuffer(v, { it.calculateWriteSizeOptional(size) }, { it, buf -> it.writeOptional(buf, write) })

internal fun <T> liftOptional(rbuf: RustBuffer.ByValue, read: (ByteBuffer) -> T): T? =
    liftFromRustBuffer(rbuf) { readOptional(it, read) }

internal fun <T> liftSequence(rbuf: RustBuffer.ByValue, read: (ByteBuffer) -> T): List<T> =
    liftFromRustBuffer(rbuf) { buf -> List(buf.getInt()) { read(buf) } }
