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
            
            // Fields are read by position, so this order must match the order write() emits them:
            // serverUrl, uuid, bucketName.
            return ExperimentConfig(
                readOptional(buf) { String.read(it) },
                readOptional(buf) { String.read(it) },
                readOptional(buf) { String.read(it) }
            )
        }
        
        
    }

    
    internal fun lower(): RustBuffer.ByValue {
        // The buffer is sized from calculateWriteSize(), so that sum must cover every field
        // write() emits.
        return lowerIntoRustBuffer<ExperimentConfig>(this, { it.calculateWriteSize() }) { value, buf -> value.write(buf) }
    }
    
    
    internal fun calculateWriteSize(): Int {
        // Calculate the write size of all the members
        return 0 +
            calculateWriteSizeOptional(serverUrl) { v  -> calculateWriteSize(v) } +
            calculateWriteSizeOptional(uuid) { v  -> calculateWriteSize(v) } +
            calculateWriteSizeOptional(bucketName) { v  -> calculateWriteSize(v) } 
        ;
    }

    
    internal fun write(buf: ByteBuffer) {
        // Write out the contents of all the members
        writeOptional(serverUrl, buf) { item, buf -> write(item, buf) } 
        writeOptional(uuid, buf) { item, buf -> write(item, buf) } 
        writeOptional(bucketName, buf) { item, buf -> write(item, buf) } 
    }
    
}
