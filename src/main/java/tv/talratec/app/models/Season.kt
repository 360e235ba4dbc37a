/*
 * Groups a numbered season's episodes; number defaults to 1 and episodes to empty.
 */
package tv.talratec.app.models

data class Season(
    val id: String = "",
    val number: Int = 1,
    val name: String = "",
    val poster: String? = null,
    val episodes: List<Episode> = emptyList()
)
