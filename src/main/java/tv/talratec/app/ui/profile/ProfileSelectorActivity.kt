/*
 * Lets the user pick a viewing profile before entering the home screen. On create it asks the API
 * for the profile list up to three times, with each call limited to 8 seconds and a 1.5 second
 * pause between tries. A successful, non-empty list is shown as focusable cards. An unsuccessful
 * or empty response, or three thrown errors, sends the user home with no profile. Clicking a card
 * goes home directly, or, for PIN-protected profiles, opens a dialog that sends the typed PIN to
 * the server. Every route into HomeActivity passes through goHome, which stores the choice in
 * SessionManager first.
 */
package tv.talratec.app.ui.profile

import android.app.AlertDialog
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import tv.talratec.app.R
import tv.talratec.app.api.RetrofitClient
import tv.talratec.app.models.Profile
import tv.talratec.app.ui.home.HomeActivity
import tv.talratec.app.utils.SessionManager

class ProfileSelectorActivity : AppCompatActivity() {

    /**
     * Created in onCreate before loadProfiles runs, and used for every token read and for saving
     * the chosen profile.
     */
    private lateinit var session: SessionManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile_selector)
        session = SessionManager(this)

        Glide.with(this).load("https://files.example/app-cloud/logoapp.png").into(findViewById(R.id.selectorLogo))

        loadProfiles()
    }

    private fun loadProfiles() {
        lifecycleScope.launch {
            // Counts only thrown exceptions. For example, failures on tries one and two each wait
            // 1.5 s, and a third failure raises the count to 3, which ends the loop with no extra
            // delay.
            var attempts = 0
            while (attempts < 3) {
                try {
                    val token = session.getBearerToken()
                    // withTimeout throws after 8000 ms, and the catch below treats that as a
                    // failed attempt.
                    val resp = withTimeout(8000) { RetrofitClient.api.getProfiles(token) }
                    // isNullOrEmpty covers both a null body and an empty list, so the !! on the
                    // next line never sees null.
                    if (resp.isSuccessful && !resp.body().isNullOrEmpty()) {
                        showProfiles(resp.body()!!)
                        return@launch
                    }
                    // Si falla o responde sin datos, ir directo al home
                    goHome(null)
                    return@launch
                } catch (e: Exception) {
                    // Only exceptions are retried; an HTTP error status reaches goHome on the
                    // first try.
                    if (++attempts < 3) delay(1500)
                }
            }
            // Después de 3 intentos fallidos, entrar al home directamente
            goHome(null)
        }
    }

    private fun showProfiles(profiles: List<Profile>) {
        val container = findViewById<LinearLayout>(R.id.profilesContainer)
        // Clears earlier cards so a repeated call does not add duplicates.
        container.removeAllViews()

        profiles.forEach { profile ->
            val view = LayoutInflater.from(this).inflate(R.layout.item_profile, container, false)

            val avatar = view.findViewById<ImageView>(R.id.profileAvatar)
            val name = view.findViewById<TextView>(R.id.profileName)
            val focusBorder = view.findViewById<View>(R.id.profileFocusBorder)
            val kidsBadge = view.findViewById<TextView>(R.id.profileKidsBadge)
            val pinIcon = view.findViewById<TextView>(R.id.profilePinIcon)

            // Avatar
            Glide.with(this).load(profile.avatar)
                .circleCrop()
                .placeholder(android.R.drawable.ic_menu_myplaces)
                .into(avatar)

            name.text = profile.name

            // Color del nombre según profile.color
            // An empty or malformed color string (parseColor would throw) falls back to gray.
            val color = runCatching { Color.parseColor(profile.color) }.getOrDefault(Color.parseColor("#AAAAAA"))
            name.setTextColor(color)

            // Badge kids
            if (profile.is_kids == 1) kidsBadge.visibility = View.VISIBLE
            // Icono PIN
            if (profile.pin_required == 1) pinIcon.visibility = View.VISIBLE

            // Focus D-pad TV
            view.setOnFocusChangeListener { _, hasFocus ->
                focusBorder.visibility = if (hasFocus) View.VISIBLE else View.GONE
                // Focused cards use white text and grow 5% over 150 ms. On blur the captured
                // parsed color and the 1.0 scale return.
                name.setTextColor(if (hasFocus) Color.WHITE else color)
                view.animate().scaleX(if (hasFocus) 1.05f else 1.0f)
                    .scaleY(if (hasFocus) 1.05f else 1.0f)
                    .setDuration(150).start()
            }

            view.setOnClickListener {
                // The PIN itself is checked by the server, so the list need not carry it.
                if (profile.pin_required == 1) {
                    showPinDialog(profile)
                } else {
                    goHome(profile)
                }
            }

            container.addView(view)
        }

        // Primer perfil toma el foco
        container.post { container.getChildAt(0)?.requestFocus() }
    }

    private fun showPinDialog(profile: Profile) {
        // The dialog has no built-in buttons. The custom confirm button dismisses it only on
        // success, so a rejected PIN leaves it open for another try.
        val dialog = AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_MinWidth)
            .setTitle("PIN de ${profile.name}")
            .create()

        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 32, 48, 32)
        }

        val input = EditText(this).apply {
            hint = "Ingresa tu PIN"
            // The number-password variation masks the typed digits.
            inputType = android.text.InputType.TYPE_CLASS_NUMBER or android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD
            maxLines = 1
            setTextColor(Color.WHITE)
            setHintTextColor(Color.parseColor("#666666"))
        }

        val btnConfirm = Button(this).apply {
            text = "Entrar"
            setTextColor(Color.BLACK)
            backgroundTintList = ColorStateList.valueOf(Color.parseColor("#1CE783"))
        }

        layout.addView(input)
        layout.addView(btnConfirm)
        dialog.setView(layout)
        dialog.show()

        btnConfirm.setOnClickListener {
            // The PIN is read at tap time, and each tap launches its own request.
            val pin = input.text.toString()
            lifecycleScope.launch {
                try {
                    val resp = RetrofitClient.api.verifyPin(
                        session.getBearerToken(),
                        profile.id,
                        mapOf("pin" to pin)
                    )
                    // Any successful status accepts the PIN. Any other status only shows a toast
                    // and keeps the dialog open.
                    if (resp.isSuccessful) {
                        dialog.dismiss()
                        goHome(profile)
                    } else {
                        Toast.makeText(this@ProfileSelectorActivity, "PIN incorrecto", Toast.LENGTH_SHORT).show()
                    }
                } catch (e: Exception) {
                    // Reached when the request itself throws, for example on a network error.
                    Toast.makeText(this@ProfileSelectorActivity, "No se pudo verificar el PIN", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun goHome(profile: Profile?) {
        // null is stored when no profile list was loaded.
        session.saveSelectedProfile(profile)
        startActivity(Intent(this, HomeActivity::class.java).apply {
            // CLEAR_TASK together with NEW_TASK removes this activity from the task, so Back from
            // home does not return to the selector.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        })
    }
}
