/*
 * Checks the DPoP proofs that the client sends, as the server records them. A proof's signature
 * must verify against the JWK in its own header, and its ath must match the access token.
 * derToRawSignature must reject malformed DER, and a response's nonce and clock must reach the
 * next proof.
 */
package so.prelude.android.auth

import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import java.util.Base64

import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

import so.prelude.android.auth.crypto.JwtDecoder
import so.prelude.android.auth.dpop.DPoPKeyStoreError
import so.prelude.android.auth.dpop.derToRawSignature

class DPoPTest : ClientTestBase() {
  private val base64Url = Base64.getUrlDecoder()

  @Test
  fun proofVerifiesAgainstItsJwkAndBindsTheAccessToken(): Unit = runBlocking {
    val user = signIn()
    // A session request through the proof-checking server; it fails only on the empty password.
    assertThrows(PreludeAuthError.BadRequest::class.java) { runBlocking { client.changePassword(RedactedString("")) } }

    // This is the proof of the failed changePassword, a session request that still carries the
    // access token.
    val proof = server.lastProof!!
    val jwk = JwtDecoder.decode(proof).header["jwk"]!!.jsonObject
    fun coordinate(name: String) = BigInteger(1, base64Url.decode(jwk[name]!!.jsonPrimitive.content))
    val p256 = AlgorithmParameters.getInstance("EC").apply { init(ECGenParameterSpec("secp256r1")) }
      .getParameterSpec(ECParameterSpec::class.java)
    // The public key is rebuilt on P-256 from the x and y of the JWK.
    val key = KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(ECPoint(coordinate("x"), coordinate("y")), p256))
    // The P1363 format takes the raw R||S that derToRawSignature produced, not DER.
    val verifier = Signature.getInstance("SHA256withECDSAinP1363Format").apply {
      initVerify(key)
      update(proof.substringBeforeLast('.').toByteArray())
    }
    assertTrue(verifier.verify(base64Url.decode(proof.substringAfterLast('.'))))
    // ath is recomputed from the signed-in user's token, the same way the proof computes it.
    val ath = Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(user.accessToken.toByteArray()))
    assertEquals(ath, JwtDecoder.decode(proof).payload["ath"]!!.jsonPrimitive.content)
  }

  @Test
  fun malformedDerIsMalformedSignature() {
    val malformed = listOf(
      byteArrayOf(0x31, 6, 2, 1, 1, 2, 1, 1), // not a SEQUENCE
      byteArrayOf(0x30, 7, 2, 1, 1, 2, 1, 1), // length beyond the end
      byteArrayOf(0x30, 6, 2, 1, 1, 4, 1, 1), // S is not an INTEGER
      byteArrayOf(0x30, 38, 2, 33, 1) + ByteArray(32) + byteArrayOf(2, 1, 1), // R longer than 32 bytes
    )
    // Each case trips a different check: the SEQUENCE tag, the length against the size, the
    // INTEGER tag of S, and the 256-bit limit on an R of 1 followed by 32 zero bytes.
    for (der in malformed) assertThrows(DPoPKeyStoreError.MalformedSignature::class.java) { derToRawSignature(der) }
  }

  @Test
  fun nonceAndClockSkewOfAResponseReachTheNextProof(): Unit = runBlocking {
    // With clockOffsetMs at 3,600,000, the next proof's iat should be about 3,600 s ahead of the
    // device clock.
    server.clockOffsetMs = 3_600_000
    signIn()
    val nonce = server.issuedNonces.last()

    // This is the first request after signIn, so its proof carries the nonce and skew recorded
    // from signIn's responses.
    client.canChangePassword()

    val claims = JwtDecoder.decode(server.lastProof!!).payload
    assertEquals(nonce, claims["nonce"]!!.jsonPrimitive.content)
    val skewSeconds = claims["iat"]!!.jsonPrimitive.long - System.currentTimeMillis() / 1000
    // The window allows for the Date header's one-second resolution and the time between that
    // response and this check.
    assertTrue("skew $skewSeconds", skewSeconds in 3590..3610)
  }
}
