package tv.talratec.app.ui.home

/**
 * Same call as the series Drama fetch in loadGenreRows.
 */
internal suspend fun HomeActivity.genreSeriesDramaRow(token: String): ContentRow? =
    fetchGenre(token, "series", "Drama", "Drama")
