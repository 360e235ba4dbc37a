/*
 * Builds the anime Acción row via fetchGenre, passing "Acción" for both string arguments.
 */
package tv.talratec.app.ui.home

suspend fun genreAnimeActionRow(activity: HomeActivity, token: String): ContentRow? = activity.fetchGenre(token, "anime", "Acción", "Acción")
