package tv.talratec.app.ui.home

/**
 * Null passes straight through from fetchLatestEpisodes, so callers must handle a missing row.
 */
suspend fun fetchRow1(activity: HomeActivity, token: String): ContentRow? = activity.fetchLatestEpisodes(token, "anime")
