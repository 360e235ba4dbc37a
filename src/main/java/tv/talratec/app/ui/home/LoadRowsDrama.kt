package tv.talratec.app.ui.home

/**
 * Same call as the series Drama fetch in loadRowsAwait.
 */
internal suspend fun HomeActivity.seriesRowD3(token: String): ContentRow? =
    fetchGenre(token, "series", "Drama", "Drama")
