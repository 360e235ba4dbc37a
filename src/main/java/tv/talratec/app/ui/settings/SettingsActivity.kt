/*
 * Settings screen with four tabs that each show one panel, a logout entry guarded by a
 * confirmation dialog, and an account panel filled from the profile API. onCreate looks up the
 * views, stores the tabs and panels in matching order and wires their listeners, then starts
 * loading the account. selectMenu relies on those two lists to reset every tab and panel before it
 * highlights the chosen pair. The profile request runs in lifecycleScope, so it is cancelled when
 * the activity is destroyed.
 */
package tv.talratec.app.ui.settings

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.launch

import tv.talratec.app.R
import tv.talratec.app.api.RetrofitClient
import tv.talratec.app.ui.login.LoginActivity
import tv.talratec.app.utils.SessionManager

class SettingsActivity : AppCompatActivity() {

    private lateinit var session: SessionManager
    /**
     * Holds only the four tabs, not logout, so selectMenu never restyles the logout entry.
     */
    private val menuItems = mutableListOf<TextView>()
    private val panels = mutableListOf<LinearLayout>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        session = SessionManager(this)

        // Tabs
        val menuAccount = findViewById<TextView>(R.id.menuAccount)
        val menuLanguage = findViewById<TextView>(R.id.menuLanguage)
        val menuParental = findViewById<TextView>(R.id.menuParental)
        val menuAbout = findViewById<TextView>(R.id.menuAbout)
        val menuLogout = findViewById<TextView>(R.id.menuLogout)

        val panelAccount = findViewById<LinearLayout>(R.id.panelAccount)
        val panelLanguage = findViewById<LinearLayout>(R.id.panelLanguage)
        val panelParental = findViewById<LinearLayout>(R.id.panelParental)
        val panelAbout = findViewById<LinearLayout>(R.id.panelAbout)

        menuItems.addAll(listOf(menuAccount, menuLanguage, menuParental, menuAbout))
        panels.addAll(listOf(panelAccount, panelLanguage, panelParental, panelAbout))

        menuAccount.setOnClickListener { selectMenu(menuAccount, panelAccount) }
        menuLanguage.setOnClickListener { selectMenu(menuLanguage, panelLanguage) }
        menuParental.setOnClickListener { selectMenu(menuParental, panelParental) }
        menuAbout.setOnClickListener { selectMenu(menuAbout, panelAbout) }

        // Logout
        menuLogout.setOnClickListener {
            AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_MinWidth)
                .setTitle("Cerrar Sesión")
                .setMessage("¿Estás seguro que deseas cerrar sesión?")
                .setPositiveButton("Sí") { _, _ ->
                    session.logout()
                    // The clear-task flags remove this activity and everything beneath it, so Back
                    // from the login screen cannot return to settings.
                    startActivity(Intent(this, LoginActivity::class.java).apply {
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    })
                }
                .setNegativeButton("Cancelar", null)
                .show()
        }

        // Load account info
        loadAccountInfo()
    }

    /**
     * Resets every tab to grey with no background and hides every panel first, so only the clicked
     * panel is visible afterwards.
     */
    private fun selectMenu(btn: TextView, panel: LinearLayout) {
        // Deselect all
        menuItems.forEach { it.setTextColor(0xFFAAAAAA.toInt()); it.background = null }
        panels.forEach { it.visibility = View.GONE }
        // Select clicked
        btn.setTextColor(Color.BLACK)
        btn.setBackgroundResource(R.drawable.chip_selected_bg)
        panel.visibility = View.VISIBLE
    }

    private fun loadAccountInfo() {
        lifecycleScope.launch {
            try {
                val resp = RetrofitClient.api.getProfile(session.getBearerToken())
                // An unsuccessful response, a missing body or any exception, caught below and
                // ignored, leaves the account fields as the layout set them.
                if (resp.isSuccessful) {
                    val p = resp.body() ?: return@launch
                    findViewById<TextView>(R.id.accountName).text = "👤  ${p.name}"
                    findViewById<TextView>(R.id.accountEmail).text = "📧  ${p.email}"
                    // A null plan shows FREE, and any other plan is uppercased, so "premium"
                    // displays as "Plan: PREMIUM".
                    findViewById<TextView>(R.id.accountPlan).text = "⭐  Plan: ${p.plan?.uppercase() ?: "FREE"}"
                    // The expiry line is only written when an expiry is present, and only its
                    // first ten characters are shown.
                    p.plan_expires_at?.let {
                        findViewById<TextView>(R.id.accountExpires).text = "📅  Expira: ${it.take(10)}"
                    }
                    findViewById<TextView>(R.id.accountDevices).text =
                        "📱  Dispositivos máximos: ${p.max_devices}"
                }
            } catch (e: Exception) { /* ignore */ }
        }
    }
}
