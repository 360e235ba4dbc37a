/*
 * Holds one rated review; every field has a default, so omitted values become empty, zero or null.
 */
package tv.talratec.app.models

data class Review(
    val id: String = "",
    val rating: Double = 0.0,
    val text: String? = null,
    val name: String? = null,
    val user_name: String? = null,
    val username: String? = null,
    val avatar: String? = null,
    val created_at: String? = null
)
