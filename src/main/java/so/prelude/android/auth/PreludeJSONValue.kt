package so.prelude.android.auth

/**
 * A JSON value.
 *
 * Construct instances with the variant case directly, e.g.
 * `PreludeJSONValue.Str("text")` or `PreludeJSONValue.Object(mapOf(...))`.
 */
public sealed class PreludeJSONValue {
    public data class Str(val value: String) : PreludeJSONValue()
    /**
     * Whole numbers are held as Long, so any 64-bit integer fits.
     */
    public data class Int(val value: Long) : PreludeJSONValue()
    /**
     * Written as kotlin.Double because this nested class's own name hides the built-in type here.
     */
    public data class Double(val value: kotlin.Double) : PreludeJSONValue()
    public data class Bool(val value: Boolean) : PreludeJSONValue()
    public data class Array(val value: List<PreludeJSONValue>) : PreludeJSONValue()
    public data class Object(val value: Map<String, PreludeJSONValue>) : PreludeJSONValue()
    public data object Null : PreludeJSONValue()
}
