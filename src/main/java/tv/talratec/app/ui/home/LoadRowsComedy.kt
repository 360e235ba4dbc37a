package tv.talratec.app.ui.home

/**
 * Same call as the series Comedia fetch in loadRowsAwait.
 */
internal suspend fun HomeActivity.fetchComedySeriesRow(token: String): ContentRow? =
    fetchGenre(token, "series", "Comedia", "Comedia")
