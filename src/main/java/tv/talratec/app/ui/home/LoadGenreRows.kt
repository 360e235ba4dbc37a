/*
 * Fetches seven genre rows, three for series and four for movies, and adds them to the caller's
 * list.
 */
package tv.talratec.app.ui.home

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

// Loads the rows in parallel and appends the non-null results in request order.
internal suspend fun HomeActivity.loadGenreRows(
    token: String,
    rows: MutableList<ContentRow>
) = coroutineScope {
    // Each async starts at once inside coroutineScope, so if one fetch throws, the others are
    // cancelled and the exception propagates.
    val deferred = listOf(
        async { fetchGenre(token, "series", "Terror", "Terror") },
        async { fetchGenre(token, "series", "Comedia", "Comedia") },
        async { fetchGenre(token, "series", "Drama", "Drama") },
        async { fetchGenre(token, "movies", "Terror", "Terror") },
        async { fetchGenre(token, "movies", "Comedia", "Comedia") },
        async { fetchGenre(token, "movies", "Drama", "Drama") },
        async { fetchGenre(token, "movies", "Ciencia ficción", "Ciencia Ficción") }
    )
    // The rows list is mutated only after every fetch finishes, so no concurrent writes reach it
    // and nothing is added if any fails.
    deferred.awaitAll().filterNotNull().forEach { rows.add(it) }
}
