package tv.talratec.app.ui.home

/**
 * Both genre arguments are "Fantasía" here; keep the accent in both.
 */
private suspend fun HomeActivity.genreAnimeFantasyRow(token: String): ContentRow? = fetchGenre(token, "anime", "Fantasía", "Fantasía")
