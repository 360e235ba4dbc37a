/*
 * Describes a purchasable package; Gson maps the is_active key onto isActive.
 */
package tv.talratec.app.models

import com.google.gson.annotations.SerializedName

/**
 * Price is a Double, with currency defaulting to USD and billing to monthly.
 */
data class Package(
    val id: String = "",
    val name: String = "",
    val price: Double = 0.0,
    val currency: String = "USD",
    val description: String = "",
    val features: List<String> = emptyList(),
    @SerializedName("billing")
    val billing: String = "monthly",
    @SerializedName("is_active")
    val isActive: Boolean = true
)
