/*
 * Moves a set of app and device description strings into and out of a RustBuffer as bytes. lift
 * decodes through read, and lower encodes through calculateWriteSize and write. The bytes carry no
 * field names, so read, write and calculateWriteSize must all handle the eleven fields in the same
 * order.
 */
package uniffi.nimbus

import java.nio.ByteBuffer

/**
 * Every field is nullable and is encoded as an optional, so a null value is kept as null when it
 * goes out through lower and back through lift.
 */
data class AppContext (
        val appId: String?, 
        val appVersion: String?, 
        val appBuild: String?, 
        val architecture: String?, 
        val deviceManufacturer: String?, 
        val deviceModel: String?, 
        val locale: String?, 
        val os: String?, 
        val osVersion: String?, 
        val androidSdkVersion: String?, 
        val debugTag: String?) {
    companion object {
        internal fun lift(rbuf: RustBuffer.ByValue): AppContext {
            return liftFromRustBuffer(rbuf) { buf -> AppContext.read(buf) }
        }

        internal fun read(buf: ByteBuffer): AppContext {
            // Kotlin evaluates constructor arguments from left to right, so each readOptional call
            // reads the next field from buf in declaration order. Reordering these calls or the
            // fields would put values in the wrong properties.
            return AppContext(
                    readOptional(buf) { buf -> String.read(buf) }, 
                    readOptional(buf) { buf -> String.read(buf) }, 
                    readOptional(buf) { buf -> String.read(buf) }, 
                    readOptional(buf) { buf -> String.read(buf) }, 
                    readOptional(buf) { buf -> String.read(buf) }, 
                    readOptional(buf) { buf -> String.read(buf) }, 
                    readOptional(buf) { buf -> String.read(buf) }, 
                    readOptional(buf) { buf -> String.read(buf) }, 
                    readOptional(buf) { buf -> String.read(buf) }, 
                    readOptional(buf) { buf -> String.read(buf) }, 
                    readOptional(buf) { buf -> String.read(buf) })
        }
    }

    internal fun lower(): RustBuffer.ByValue {
        // lowerIntoRustBuffer is given both a size lambda and a write lambda. The byte count from
        // calculateWriteSize has to match exactly what write emits.
        return lowerIntoRustBuffer(this, { v -> v.calculateWriteSize() }, { v, buf -> v.write(buf) })
    }

    internal fun write(buf: ByteBuffer) {
        appId.writeOptional(buf) { v, buf -> v.write(buf) }
        appVersion.writeOptional(buf) { v, buf -> v.write(buf) }
        appBuild.writeOptional(buf) { v, buf -> v.write(buf) }
        architecture.writeOptional(buf) { v, buf -> v.write(buf) }
        deviceManufacturer.writeOptional(buf) { v, buf -> v.write(buf) }
        deviceModel.writeOptional(buf) { v, buf -> v.write(buf) }
        locale.writeOptional(buf) { v, buf -> v.write(buf) }
        os.writeOptional(buf) { v, buf -> v.write(buf) }
        osVersion.writeOptional(buf) { v, buf -> v.write(buf) }
        androidSdkVersion.writeOptional(buf) { v, buf -> v.write(buf) }
        debugTag.writeOptional(buf) { v, buf -> v.write(buf) }
    }

    /**
     * Adds up each field's optional-encoded size, covering both null and non-null values. It must
     * stay in step with write whenever a field is added, removed or reordered.
     */
    internal fun calculateWriteSize(): Int {
        var tmpSize = 0
        tmpSize += appId.calculateWriteSizeOptional { v -> v.calculateWriteSize() }
        tmpSize += appVersion.calculateWriteSizeOptional { v -> v.calculateWriteSize() }
        tmpSize += appBuild.calculateWriteSizeOptional { v -> v.calculateWriteSize() }
        tmpSize += architecture.calculateWriteSizeOptional { v -> v.calculateWriteSize() }
        tmpSize += deviceManufacturer.calculateWriteSizeOptional { v -> v.calculateWriteSize() }
        tmpSize += deviceModel.calculateWriteSizeOptional { v -> v.calculateWriteSize() }
        tmpSize += locale.calculateWriteSizeOptional { v -> v.calculateWriteSize() }
        tmpSize += os.calculateWriteSizeOptional { v -> v.calculateWriteSize() }
        tmpSize += osVersion.calculateWriteSizeOptional { v -> v.calculateWriteSize() }
        tmpSize += androidSdkVersion.calculateWriteSizeOptional { v -> v.calculateWriteSize() }
        tmpSize += debugTag.calculateWriteSizeOptional { v -> v.calculateWriteSize() }
        return tmpSize
    }

}
