/*
 * Forwards the token unchanged to HomeActivity.fetchLatestMovies and returns whatever it produces.
 */
package tv.talratec.app.ui.home

suspend fun HomeActivity.latestMoviesRow(token: String) = fetchLatestMovies(token)
