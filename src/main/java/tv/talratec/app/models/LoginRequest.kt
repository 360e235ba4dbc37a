/*
 * Carries login credentials plus device details; the device model defaults to this device's
 * Build.MODEL.
 */
package tv.talratec.app.models

import android.os.Build

data class LoginRequest(
    val email: String,
    val password: String,
    val device_name: String = "Talratec TV",
    val device_model: String = Build.MODEL,
    val platform: String = "android-tv",
    val device_id: String? = null
)
