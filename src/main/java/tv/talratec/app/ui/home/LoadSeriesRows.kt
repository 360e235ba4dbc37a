package tv.talratec.app.ui.home

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

// Loads the series rows in parallel and keeps only the rows that came back non-null.
suspend fun HomeActivity.loadSeriesRows(scope: CoroutineScope, token: String, rows: MutableList<ContentRow>) {
    // awaitAll keeps list order, so rows are added in this order whatever finishes first; if any
    // fetch throws, awaitAll rethrows and nothing is added to rows.
    rows.addAll(
        listOf(
            scope.async { latestSeriesRow(token) },
            scope.async { categorySeriesRow(token) },
            scope.async { genreSeriesDramaRow(token) },
            scope.async { genreSeriesComedyRow(token) },
            scope.async { fetchGenre(token, "series", "Crimen", "Crimen") },
            scope.async { fetchGenre(token, "series", "Ciencia ficción", "Ciencia Ficción") },
        ).awaitAll().filterNotNull()
    )
}
