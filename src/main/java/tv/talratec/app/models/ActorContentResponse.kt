package tv.talratec.app.models

/**
 * The actor's filmography; an absent list reads as empty.
 */
data class ActorContentResponse(
    val titles: List<Content> = emptyList()
)
