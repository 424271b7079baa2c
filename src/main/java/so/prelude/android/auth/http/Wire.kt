package so.prelude.android.auth.http

import kotlinx.serialization.json.Json

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType

/** The JSON format of the auth server: fields that this client does not know are skipped. */
internal val WIRE_JSON: Json = Json { ignoreUnknownKeys = true }

/** The media type of the JSON request bodies. */
internal val JSON_MEDIA_TYPE: MediaType = "application/json; charset=utf-8".toMediaType()
