/*
 * Holds one program-guide entry; every field defaults to empty, false or zero.
 */
package tv.talratec.app.models

data class EpgProgram(
    val title: String = "",
    val description: String = "",
    val startTime: String = "",
    val endTime: String = "",
    val isLive: Boolean = false,
    val progress: Double = 0.0
)
