/*
 * Runs six fetchKids calls concurrently in the caller's scope and appends the non-null rows to the
 * given list.
 */
package tv.talratec.app.ui.home

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

suspend fun CoroutineScope.loadKidsRows(activity: HomeActivity, token: String, rows: MutableList<ContentRow>) {
    val deferred = listOf(
        async { activity.fetchKids(token, null, "Para los Pequeños") },
        async { activity.fetchKids(token, "Animación", "Animación") },
        async { activity.fetchKids(token, "Aventura", "Aventura") },
        async { activity.fetchKids(token, "Familia", "Familia") },
        async { activity.fetchKids(token, "Comedia", "Comedia") },
        async { activity.fetchKids(token, "Fantasía", "Fantasía") },
    )
    // If any fetch throws, awaitAll throws and no row is added; nulls are dropped, and the rows
    // keep the order listed above.
    val results = deferred.awaitAll().filterNotNull()
    results.forEach { row -> rows.add(row) }
}
