package tv.talratec.app.ui.home

import tv.talratec.app.models.Content

/**
 * One home row: a heading and its cards. browseCategory/browseGenre, when set, add the
 * "Navegar más" card that opens the whole category or genre.
 */
data class ContentRow(
    val title: String,
    val items: List<Content>,
    val isEpisodeRow: Boolean = false,
    val browseCategory: String? = null,
    val browseGenre: String? = null
)
