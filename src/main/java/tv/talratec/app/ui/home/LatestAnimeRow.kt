package tv.talratec.app.ui.home

/**
 * Null passes straight through from fetchLatestEpisodes, so callers must handle a missing row.
 */
private suspend fun HomeActivity.latestAnimeRow(token: String): ContentRow? = fetchLatestEpisodes(token, "anime")
