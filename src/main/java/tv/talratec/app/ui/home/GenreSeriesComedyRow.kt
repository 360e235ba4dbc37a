package tv.talratec.app.ui.home

/**
 * Same call as the series Comedia fetch in loadGenreRows.
 */
internal suspend fun HomeActivity.genreSeriesComedyRow(token: String): ContentRow? =
    fetchGenre(token, "series", "Comedia", "Comedia")
