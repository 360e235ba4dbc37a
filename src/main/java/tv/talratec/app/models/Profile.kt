package tv.talratec.app.models

// Profils utilisateurs
data class Profile(
    val id: String = "",
    val name: String = "",
    val avatar: String? = null,
    val color: String = "#1CE783",
    val is_kids: Int = 0,
    val pin: String? = null,
    val pin_required: Int = 0
)
