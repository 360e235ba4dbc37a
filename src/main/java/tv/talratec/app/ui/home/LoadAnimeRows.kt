package tv.talratec.app.ui.home

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * Runs seven fetches concurrently in the caller's scope. A row yielding null is skipped, but an
 * exception from any fetch propagates and no rows are added.
 */
suspend fun CoroutineScope.loadAnimeRows(
    activity: HomeActivity,
    token: String,
    rows: MutableList<ContentRow>
) {
    // Launch all 7 row fetches in parallel — wait for all to complete,
    // then add them in fixed order so rows never reshuffle.
    val deferred = listOf(
        async { latestAnimeRow(activity, token) },
        async { categoryAnimeRow(activity, token) },
        async { genreAnimeActionRow(activity, token) },
        async { genreAnimeAdventureRow(activity, token) },
        async { genreAnimeComedyRow(activity, token) },
        async { genreAnimeFantasyRow(activity, token) },
        async { activity.fetchGenre(token, "anime", "Drama",  "Drama")  }
    )

    // Wait for all rows, keeping their fixed order; failed rows (null) are skipped
    deferred.awaitAll().filterNotNull().forEach { rows.add(it) }
}
