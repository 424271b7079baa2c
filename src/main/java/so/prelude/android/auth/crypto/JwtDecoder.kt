/*
 * Splits a compact JWT on its dots and parses the first two parts as JSON objects; the third, the
 * signature, is only counted.
 */
package so.prelude.android.auth.crypto

import java.util.Base64

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

import so.prelude.android.auth.http.WIRE_JSON

/** Reads a compact JWT's header and claims. The signature is not checked. */
internal object JwtDecoder {
    class DecodedJwt(val header: JsonObject, val payload: JsonObject)

    fun decode(token: String): DecodedJwt {
        val parts = token.split('.')
        /**
         * Any other count, such as a two-part token, throws IllegalArgumentException.
         */
        require(parts.size == 3) { "a JWT has three parts, this one has ${parts.size}" }
        return DecodedJwt(part(parts[0]), part(parts[1]))
    }

    /**
     * jsonObject throws where a part decodes to JSON that is not an object.
     */
    private fun part(encoded: String): JsonObject =
        WIRE_JSON.parseToJsonElement(String(Base64.getUrlDecoder().decode(encoded))).jsonObject
}
