/*
 * Keeps the session as three keys in one private preferences file: the token as a plain string,
 * and the user and selected profile as Gson JSON that is read back into the model classes.
 * isLoggedIn checks only the token, so a stored user with no token still counts as signed out.
 */
package tv.talratec.app.utils

import android.content.Context
import com.google.gson.Gson
import tv.talratec.app.models.Profile
import tv.talratec.app.models.User

/**
 * Keeps the signed-in token, user and chosen profile in SharedPreferences; logout clears all three.
 */
class SessionManager(context: Context) {

    private val prefs = context.getSharedPreferences("talratec_session", Context.MODE_PRIVATE)
    private val gson = Gson()

    fun isLoggedIn(): Boolean = getToken() != null

    fun saveToken(token: String) = prefs.edit().putString(KEY_TOKEN, token).apply()

    fun getToken(): String? = prefs.getString(KEY_TOKEN, null)

    fun getBearerToken(): String = "Bearer ${getToken()}"

    fun saveUser(user: User) = prefs.edit().putString(KEY_USER, gson.toJson(user)).apply()

    fun getUser(): User? = prefs.getString(KEY_USER, null)?.let { gson.fromJson(it, User::class.java) }

    /**
     * A null profile makes putString remove the key, so getSelectedProfile returns null
     * afterwards.
     */
    fun saveSelectedProfile(profile: Profile?) =
        prefs.edit().putString(KEY_PROFILE, profile?.let { gson.toJson(it) }).apply()

    fun getSelectedProfile(): Profile? =
        prefs.getString(KEY_PROFILE, null)?.let { gson.fromJson(it, Profile::class.java) }

    /**
     * Clears the whole preferences file, including any keys besides these three.
     */
    fun logout() = prefs.edit().clear().apply()

    private companion object {
        const val KEY_TOKEN = "token"
        const val KEY_USER = "user"
        const val KEY_PROFILE = "selected_profile"
    }
}
