/*
 * Delegates to HomeActivity.fetchCategory with "movies" and the "Todas las Películas" title.
 */
package tv.talratec.app.ui.home

suspend fun HomeActivity.categoryMoviesRow(token: String) = fetchCategory(token, "movies", "Todas las Películas")
