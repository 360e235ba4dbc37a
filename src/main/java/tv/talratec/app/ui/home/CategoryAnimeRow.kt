package tv.talratec.app.ui.home

suspend fun categoryAnimeRow(activity: HomeActivity, token: String): ContentRow? = activity.fetchCategory(token, "anime", "Todo el Anime")
