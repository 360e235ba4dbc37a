/*
 * Builds the anime Aventura row via fetchGenre, passing "Aventura" for both string arguments.
 */
package tv.talratec.app.ui.home

suspend fun genreAnimeAdventureRow(activity: HomeActivity, token: String): ContentRow? = activity.fetchGenre(token, "anime", "Aventura", "Aventura")
