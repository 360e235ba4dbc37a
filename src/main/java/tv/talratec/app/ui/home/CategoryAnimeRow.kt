package tv.talratec.app.ui.home

private suspend fun HomeActivity.categoryAnimeRow(token: String): ContentRow? = fetchCategory(token, "anime", "Todo el Anime")
