/*
 * Builds the latest anime episodes row via fetchLatestEpisodes, passing through its nullable
 * result.
 */
package tv.talratec.app.ui.home

suspend fun latestAnimeRow(activity: HomeActivity, token: String): ContentRow? = activity.fetchLatestEpisodes(token, "anime")
