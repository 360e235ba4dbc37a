/*
 * Builds the all-series home row through fetchCategory, which may return null.
 */
package tv.talratec.app.ui.home

internal suspend fun HomeActivity.categorySeriesRow(token: String): ContentRow? =
    fetchCategory(token, "series", "Todas las Series")
