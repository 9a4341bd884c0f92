/*
 * Defines the exceptions that Kotlin callers see. Each nested class is one Rust error variant,
 * built by Error.intoException from its numeric code and holding the Rust-side message.
 */
package uniffi.nimbus

/**
 * The class is open and every variant extends it, so catching ErrorException handles all variants,
 * while catching a nested class handles only that one.
 */
open class ErrorException(message: String): Exception(message) {
    // Each variant is a nested class
    
    class InvalidPersistedData(msg: String) : ErrorException(msg)
    
    class RkvError(msg: String) : ErrorException(msg)
    
    class IOError(msg: String) : ErrorException(msg)
    
    class JSONError(msg: String) : ErrorException(msg)
    
    class EvaluationError(msg: String) : ErrorException(msg)
    
    class InvalidExpression(msg: String) : ErrorException(msg)
    
    class InvalidFraction(msg: String) : ErrorException(msg)
    
    class TryFromSliceError(msg: String) : ErrorException(msg)
    
    class EmptyRatiosError(msg: String) : ErrorException(msg)
    
    class OutOfBoundsError(msg: String) : ErrorException(msg)
    
    class UrlParsingError(msg: String) : ErrorException(msg)
    
    class RequestError(msg: String) : ErrorException(msg)
    
    class ResponseError(msg: String) : ErrorException(msg)
    
    class InvalidExperimentResponse(msg: String) : ErrorException(msg)
    

}
