package tv.talratec.app.ui.home

/**
 * Both genre arguments are "Comedia" here, so they must stay identical.
 */
private suspend fun HomeActivity.genreAnimeComedyRow(token: String): ContentRow? = fetchGenre(token, "anime", "Comedia", "Comedia")
