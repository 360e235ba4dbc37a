/*
 * Wraps a single signed URL string, which is empty unless set.
 */
package tv.talratec.app.models

data class SignedUrlResponse(
    val signedUrl: String = ""
)
