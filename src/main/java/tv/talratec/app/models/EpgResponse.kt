/*
 * Pairs a stream id with its current and next programs, either possibly null.
 */
package tv.talratec.app.models

data class EpgResponse(
    val streamId: String = "",
    val current: EpgProgram? = null,
    val next: EpgProgram? = null
)
