/*
 * Describes one stream link; all five fields are strings defaulting to empty.
 */
package tv.talratec.app.models

data class StreamLink(
    val id: String = "",
    val url: String = "",
    val label: String = "",
    val quality: String = "",
    val type: String = ""
)
