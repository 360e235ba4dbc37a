/*
 * Carries checkTvAccess's reply; expiresAt and trialStarted may be absent.
 */
package tv.talratec.app.api

data class TvAccessResponse(
    val allowed: Boolean,
    val expiresAt: String? = null,
    val trialStarted: Boolean? = null
)
