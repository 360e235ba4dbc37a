/*
 * Pairs one network with the list of content items returned for it.
 */
package tv.talratec.app.models

data class NetworkContentResponse(
    val network: Network,
    val content: List<Content>
)
