/*
 * Wraps a native experiments object reached through a handle. Each method passes that handle via
 * callWithHandle into a native call run by rustCall, which throws if the call reports a failure.
 * Strings and the optional config are converted with lower or lowerOptional on the way in.
 * Returned buffers are read with liftOptional or liftSequence, which free them afterwards. Once
 * destroy has zeroed the handle, every later call throws IllegalStateException.
 */
package uniffi.nimbus

import java.util.concurrent.atomic.AtomicLong

public class Experiments : FFIObject {

    /**
     * Adopts a handle that already refers to a native object.
     */
    internal constructor(handle: Long) : super(AtomicLong(handle))

    /**
     * The config goes over as one byte, 0 when null or 1 followed by the config's own encoding, so
     * a null config costs exactly one byte.
     */
    public constructor(collectionName: String, appCtx: AppContext, dbpath: String, config: ExperimentConfig?) :
        this(
            rustCall(Error.ByReference()) { err ->
                _UniFFILib.INSTANCE.nimbus_Experiments_new(
                    collectionName.lower(),
                    appCtx.lower(),
                    dbpath.lower(),
                    lowerOptional(config, { v -> v.calculateWriteSize() }, { v, buf -> v.write(buf) }),
                    err
                )
            }
        )

    /**
     * callWithHandle reads the handle before super.destroy zeroes it, so the native free still
     * gets the old value. A second call finds zero, and the IllegalStateException it throws is
     * swallowed here.
     */
    override fun destroy() {
        try {
            callWithHandle {
                super.destroy()
                _UniFFILib.INSTANCE.ffi_nimbus_Experiments_object_free(it)
            }
        } catch (e: IllegalStateException) {
            // Already destroyed.
        }
    }

    public fun getExperimentBranch(experimentSlug: String): String? = callWithHandle {
        rustCall(InternalError.ByReference()) { err ->
            _UniFFILib.INSTANCE.nimbus_Experiments_get_experiment_branch(
                it, experimentSlug.lower(), err)
        }.let {
            // A leading 0 byte in the buffer yields null; otherwise an i32 length and UTF-8 bytes
            // follow.
            liftOptional(it) { buf -> String.read(buf) }
        }
    }

    public fun getActiveExperiments(): List<EnrolledExperiment> = callWithHandle {
        rustCall(InternalError.ByReference()) { err ->
            _UniFFILib.INSTANCE.nimbus_Experiments_get_active_experiments(
                it, err)
        }.let {
            // The buffer holds an i32 count and then that many encoded experiments, read in order.
            liftSequence(it) { buf -> EnrolledExperiment.read(buf) }
        }
    }

    public fun optInWithBranch(experimentSlug: String, branch: String) =
        callWithHandle {
            rustCall(InternalError.ByReference()) { err ->
                _UniFFILib.INSTANCE.nimbus_Experiments_opt_in_with_branch(
                    it, experimentSlug.lower(), branch.lower(), err)
            }
        }

    public fun optOut(experimentSlug: String) =
        callWithHandle {
            rustCall(InternalError.ByReference()) { err ->
                _UniFFILib.INSTANCE.nimbus_Experiments_opt_out(
                    it, experimentSlug.lower(), err)
            }
        }

    public fun optOutAll() =
        callWithHandle {
            rustCall(InternalError.ByReference()) { err ->
                _UniFFILib.INSTANCE.nimbus_Experiments_opt_out_all(
                    it, err)
            }
        }

    public fun updateExperiments() =
        callWithHandle {
            // Unlike the opt-in and opt-out calls, this one uses Error rather than InternalError
            // for its failure status.
            rustCall(Error.ByReference()) { err ->
                _UniFFILib.INSTANCE.nimbus_Experiments_update_experiments(
                    it, err)
            }
        }
}
