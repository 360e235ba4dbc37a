package tv.talratec.app.models

/**
 * The signed-in account as auth/profile returns it; keys match the JSON as written. Only the size
 * of friends is read. Without data, plan and plan_expires_at are null and max_devices is 1.
 */
data class UserProfile(
    val name: String = "",
    val email: String = "",
    val avatar: String? = null,
    val plan: String? = null,
    val plan_expires_at: String? = null,
    val max_devices: Int = 1,
    val friends: List<Any> = emptyList()
)
