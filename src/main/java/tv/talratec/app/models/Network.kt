/*
 * Describes a network by numeric id and name; logo and slug may be absent.
 */
package tv.talratec.app.models

data class Network(
    val id: Int = 0,
    val name: String = "",
    val logo: String? = null,
    val slug: String? = null
)
