/*
 * Holds the fields of a login reply; Gson annotations map its snake_case JSON keys onto camelCase
 * properties.
 */
package tv.talratec.app.models

import com.google.gson.annotations.SerializedName

/**
 * isDemo is an integer flag rather than a boolean, and maxDevices defaults to one device.
 */
data class LoginResponse(
    val token: String,
    val id: String = "",
    val name: String = "",
    val email: String = "",
    val role: String = "",
    val plan: String = "free",
    @SerializedName("plan_id")
    val planId: String? = null,

    @SerializedName("plan_expires_at")
    val planExpiresAt: String? = null,

    @SerializedName("max_devices")
    val maxDevices: Int = 1,

    @SerializedName("is_demo")
    val isDemo: Int = 0,

    @SerializedName("tv_trial_start")
    val tvTrialStart: String? = null
)
