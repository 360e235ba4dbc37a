/*
 * Builds the anime Fantasía row via fetchGenre, passing "Fantasía" for both string arguments.
 */
package tv.talratec.app.ui.home

suspend fun genreAnimeFantasyRow(activity: HomeActivity, token: String): ContentRow? = activity.fetchGenre(token, "anime", "Fantasía", "Fantasía")
