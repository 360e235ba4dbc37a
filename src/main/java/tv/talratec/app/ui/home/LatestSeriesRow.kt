/*
 * Builds the latest series episodes row through fetchLatestEpisodes; null is possible.
 */
package tv.talratec.app.ui.home

internal suspend fun HomeActivity.latestSeriesRow(token: String): ContentRow? =
    fetchLatestEpisodes(token, "series")
