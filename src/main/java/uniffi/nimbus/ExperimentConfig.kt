/*
 * Moves three optional strings across the Rust boundary: lift and read decode an ExperimentConfig
 * from a buffer, while lower, calculateWriteSize and write encode one, with serverUrl, uuid and
 * bucketName in the same order on both sides.
 */
package uniffi.nimbus

import java.nio.ByteBuffer

data class ExperimentConfig (
    val `serverUrl`: String?, 
    val `uuid`: String?, 
    val `bucketName`: String?
) {
    

    
    companion object  {
        internal fun lift(rbuf: RustBuffer.ByValue): ExperimentConfig {
            return liftFromRustBuffer<ExperimentConfig>(rbuf) {
                ExperimentConfig.read(it)
            }
        }

        
        
        internal fun read(buf: ByteBuffer): ExperimentConfig {
            
            // The arguments are read by position, so this order must match write. Swapping two
            // would put one field's bytes into another field without any error.
            return ExperimentConfig(
                readOptional(buf) { String.read(it) },
                readOptional(buf) { String.read(it) },
                readOptional(buf) { String.read(it) }
            )
        }
        
        
    }

    
    internal fun lower(): RustBuffer.ByValue {
        // The size and write lambdas must cover the same fields with the same optional encoding,
        // so that the reported size agrees with what write puts in the buffer.
        return lowerIntoRustBuffer<ExperimentConfig>(this, { it.calculateWriteSize() }) { value, buf -> value.write(buf) }
    }
    
    
    internal fun calculateWriteSize(): Int {
        // Calculate the write size of all the members
        return 0 +
            serverUrl.calculateWriteSizeOptional { v  -> v.calculateWriteSize() } +
            uuid.calculateWriteSizeOptional { v  -> v.calculateWriteSize() } +
            bucketName.calculateWriteSizeOptional { v  -> v.calculateWriteSize() } 
        ;
    }

    
    internal fun write(buf: ByteBuffer) {
        // Write out the contents of all the members
        serverUrl.writeOptional(buf) { item, buf -> item.write(buf) } 
        uuid.writeOptional(buf) { item, buf -> item.write(buf) } 
        bucketName.writeOptional(buf) { item, buf -> item.write(buf) } 
    }
    
}
