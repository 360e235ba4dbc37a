package tv.talratec.app.ui.home

/**
 * Both genre arguments are "Acción" here, so they must stay identical.
 */
private suspend fun HomeActivity.genreAnimeActionRow(token: String): ContentRow? = fetchGenre(token, "anime", "Acción", "Acción")
