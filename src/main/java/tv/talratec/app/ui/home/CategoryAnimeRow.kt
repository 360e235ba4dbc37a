package tv.talratec.app.ui.home

suspend fun fetchRow2(activity: HomeActivity, token: String): ContentRow? = activity.fetchCategory(token, "anime", "Todo el Anime")
