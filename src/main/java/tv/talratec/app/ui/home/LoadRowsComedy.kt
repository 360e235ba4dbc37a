package tv.talratec.app.ui.home

/**
 * Same call as the series Comedia fetch in loadRowsAwait.
 */
internal suspend fun HomeActivity.seriesRowD4(token: String): ContentRow? =
    fetchGenre(token, "series", "Comedia", "Comedia")
