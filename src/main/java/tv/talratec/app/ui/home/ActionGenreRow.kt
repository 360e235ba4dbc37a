/*
 * Delegates to HomeActivity.fetchGenre, passing "movies" and "Acción" for both remaining
 * arguments.
 */
package tv.talratec.app.ui.home

suspend fun HomeActivity.actionGenreRow(token: String) = fetchGenre(token, "movies", "Acción", "Acción")
