/*
 * Describes a user account; Gson maps the snake_case JSON keys onto the annotated camelCase
 * fields.
 */
package tv.talratec.app.models

import com.google.gson.annotations.SerializedName

/**
 * Omitted values default to the "free" plan, one device and isDemo 0.
 */
data class User(
    val id: String = "",
    val name: String = "",
    val email: String = "",
    val plan: String = "free",
    @SerializedName("plan_id") val planId: String? = null,
    @SerializedName("plan_expires_at") val planExpiresAt: String? = null,
    @SerializedName("max_devices") val maxDevices: Int = 1,
    @SerializedName("is_demo") val isDemo: Int = 0
)
