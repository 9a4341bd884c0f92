/*
 * Carries one enrolled experiment's four strings across the foreign-function boundary. lower sizes
 * the record, then writes it into a RustBuffer. lift reads the strings back in the same fixed
 * order.
 */
package uniffi.nimbus

data class EnrolledExperiment (
    val slug: kotlin.String, 
    val userFacingName: kotlin.String, 
    val userFacingDescription: kotlin.String, 
    val branchSlug: kotlin.String
) {
    internal fun lower(): RustBuffer.ByValue = lowerIntoRustBuffer(this, { v -> v.calculateWriteSize() }, { v, buf -> v.write(buf) })
    /**
     * The total byte size is the sum of the four strings' own sizes, with nothing added for the
     * record itself.
     */
    internal fun calculateWriteSize() = 0+ slug.calculateWriteSize()+ userFacingName.calculateWriteSize()+ userFacingDescription.calculateWriteSize()+ branchSlug.calculateWriteSize()
    /**
     * The field order must match read below. The strings are written back to back with no tags, so
     * reordering either side would assign values to the wrong fields.
     */
    internal fun write(buf: java.nio.ByteBuffer) {
        slug.write(buf)
        userFacingName.write(buf)
        userFacingDescription.write(buf)
        branchSlug.write(buf)
    }

    companion object {
        internal fun lift(rbuf: RustBuffer.ByValue): EnrolledExperiment = liftFromRustBuffer(rbuf) {  EnrolledExperiment.read(it) }
        internal fun read(buf: java.nio.ByteBuffer): EnrolledExperiment {
            return EnrolledExperiment(
                kotlin.String.read(buf), 
                kotlin.String.read(buf), 
                kotlin.String.read(buf), 
                kotlin.String.read(buf)
            )
        }
    }
 }
