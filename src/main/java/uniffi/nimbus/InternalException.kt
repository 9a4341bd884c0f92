/*
 * Exception thrown for failures reported through InternalError.
 */
package uniffi.nimbus

public class InternalException(message: String) : Exception(message);
