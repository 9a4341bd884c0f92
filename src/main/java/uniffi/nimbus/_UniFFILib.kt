/*
 * Declares the JNA interface for calling the native nimbus library, and loads that library once
 * into INSTANCE when the companion object is first used. Each Experiments function takes the Long
 * handle returned by nimbus_Experiments_new, plus an err structure passed by reference. String
 * arguments are native Pointers, and structured results come back as RustBuffer values.
 */
package uniffi.nimbus

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.Structure

/// JNA binding to the native "nimbus" component library.
@Suppress("KDocMissingDocumentation", "FunctionName", "ClassName")
internal interface _UniFFILib : Library {

    // Interface definitions for foreign objects

    fun ffi_nimbus_Experiments_object_free(handle: Long): Unit

    // Interface definitions for calling foreign functions
    fun nimbus_Experiments_new(
        collection_name: Pointer,
        app_ctx: RustBuffer.ByValue,
        dbpath: Pointer,
        config: RustBuffer.ByValue,
        err: Structure.ByReference
    ): Long
    /**
     * The returned RustBuffer lives in native memory, and ffi_nimbus_bytebuffer_free takes buffers
     * of this type to release them.
     */
    fun nimbus_Experiments_get_experiment_branch(
        handle: Long,
        experiment_slug: Pointer,
        err: Structure.ByReference
    ): RustBuffer.ByValue
    fun nimbus_Experiments_get_active_experiments(
        handle: Long,
        err: Structure.ByReference
    ): RustBuffer.ByValue
    fun nimbus_Experiments_opt_in_with_branch(
        handle: Long,
        experiment_slug: Pointer,
        branch: Pointer,
        err: Structure.ByReference
    ): Unit
    fun nimbus_Experiments_opt_out(
        handle: Long,
        experiment_slug: Pointer,
        err: Structure.ByReference
    ): Unit
    fun nimbus_Experiments_opt_out_all(
        handle: Long,
        err: Structure.ByReference
    ): Unit
    fun nimbus_Experiments_update_experiments(
        handle: Long,
        err: Structure.ByReference
    ): Unit
    
    // Helper functions for moving data around.
    
    fun ffi_nimbus_bytebuffer_alloc(`size`: Int): RustBuffer.ByValue

    fun ffi_nimbus_bytebuffer_free(`buf`: RustBuffer.ByValue): Unit

    fun ffi_nimbus_string_alloc_from(`str`: String, err: Structure.ByReference): Pointer

    fun ffi_nimbus_string_free(`str`: Pointer): Unit
    
    
    companion object {
        internal var INSTANCE: _UniFFILib

        init {
            
            val componentName = "nimbus"
            
            // With componentName "nimbus", the name becomes "uniffi_nimbus", so on Linux JNA
            // searches for libuniffi_nimbus.so. If Native.load throws here, the companion object
            // cannot initialise and later calls through INSTANCE fail.
            INSTANCE = Native.load(findLibraryName(componentName), _UniFFILib::class.java)
        }
    }
}

/**
 * The name JNA loads a component under: lib<name>.so on Linux, found on jna.library.path.
 */
internal fun findLibraryName(componentName: String): String = "uniffi_$componentName"
