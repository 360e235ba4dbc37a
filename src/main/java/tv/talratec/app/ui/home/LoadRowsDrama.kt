package tv.talratec.app.ui.home

/**
 * Same call as the series Drama fetch in loadRowsAwait.
 */
internal suspend fun HomeActivity.fetchDramaSeriesRow(token: String): ContentRow? =
    fetchGenre(token, "series", "Drama", "Drama")
