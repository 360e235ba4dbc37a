/*
 * Builds the anime Comedia row via fetchGenre, passing "Comedia" for both string arguments.
 */
package tv.talratec.app.ui.home

suspend fun genreAnimeComedyRow(activity: HomeActivity, token: String): ContentRow? = activity.fetchGenre(token, "anime", "Comedia", "Comedia")
