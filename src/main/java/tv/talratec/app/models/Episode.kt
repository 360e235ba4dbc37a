/*
 * Describes one episode with its stream links and optional timing markers.
 */
package tv.talratec.app.models

import com.google.gson.annotations.SerializedName

/**
 * The three timing fields map to snake_case JSON keys through SerializedName; null means no marker
 * was given.
 */
data class Episode(
    val id: String = "",
    val title: String = "",
    val episode: String = "",
    val synopsis: String? = null,
    val desc: String? = null,
    val thumbnail: String? = null,
    val streamLinks: List<StreamLink> = emptyList(),
    @SerializedName("skip_intro_start")
    val skipIntroStart: Int? = null,
    @SerializedName("skip_intro_end")
    val skipIntroEnd: Int? = null,
    @SerializedName("next_ep_start")
    val nextEpStart: Int? = null
)
