/*
 * One titled row of Content items, with episode-row and continue-watching flags defaulting to
 * false.
 */
package tv.talratec.app.models

data class HomeRowResponse(
    val title: String,
    val items: List<Content>,
    val isEpisodeRow: Boolean = false,
    val isContinueWatching: Boolean = false
)
