/*
 * Holds one titled row of Content items as an immutable value.
 */
package tv.talratec.app.models

data class ContentRowResponse(
    val title: String,
    val contents: List<Content>
)
