package tv.talratec.app.models

/**
 * One cast entry of a title; id is what the actor filmography call takes.
 */
data class CastMember(
    val id: String = "",
    val name: String = "",
    val photo: String? = null,
    val characterName: String? = null
)
