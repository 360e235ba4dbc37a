package tv.talratec.app.ui.home

/**
 * Both genre arguments are "Aventura" here, so they must stay identical.
 */
private suspend fun HomeActivity.genreAnimeAdventureRow(token: String): ContentRow? = fetchGenre(token, "anime", "Aventura", "Aventura")
