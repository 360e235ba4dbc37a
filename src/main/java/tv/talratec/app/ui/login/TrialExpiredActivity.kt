/*
 * Shows the trial-ended message, a button that logs out and restarts login, and the list of plans.
 * onCreate sets the texts and focuses the button at once. loadPlans then fetches the packages in
 * the background and appends one TextView per plan to the banner container, after the views it
 * already holds.
 */
package tv.talratec.app.ui.login

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tv.talratec.app.R
import tv.talratec.app.api.RetrofitClient
import tv.talratec.app.utils.SessionManager

/**
 * Shown when the free TV trial has ended: lists the plans from getPackages and offers a way back
 * to login, which clears the stored session first.
 */
class TrialExpiredActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "TrialExpiredActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_trial_expired)

        findViewById<TextView>(R.id.trialBannerText).text =
            "Tu prueba gratuita en TV ha terminado. Elige un plan para seguir viendo."

        val backBtn = findViewById<Button>(R.id.trialBannerBtn)
        backBtn.text = "Volver al inicio de sesión"
        backBtn.setOnClickListener {
            // Logs out first; CLEAR_TASK with NEW_TASK then clears the stack, so Back from login
            // cannot return here or to home.
            SessionManager(this).logout()
            startActivity(Intent(this, LoginActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            })
            finish()
        }
        // Focus goes to the button at once, so the remote can press it before the plans load.
        backBtn.requestFocus()

        loadPlans(findViewById(R.id.trialBanner))
    }

    /** One line per plan: name, price and currency. */
    private fun loadPlans(container: LinearLayout) {
        lifecycleScope.launch {
            try {
                // getPackages is called without a token; a null body shows no plans.
                val plans = withContext(Dispatchers.IO) { RetrofitClient.api.getPackages() }.body().orEmpty()
                plans.forEach { plan ->
                    container.addView(TextView(this@TrialExpiredActivity).apply {
                        // Two decimals with Locale.US, so a price of 9.5 in USD reads "Basic —
                        // 9.50 USD" with a period whatever the device locale.
                        text = "${plan.name} — ${String.format(Locale.US, "%.2f", plan.price)} ${plan.currency}"
                        textSize = 22f
                        setTextColor(getColor(R.color.nav_text_color))
                        // setPadding takes pixels, not dp.
                        setPadding(0, 12, 0, 12)
                    })
                }
            } catch (e: Exception) {
                // On failure only the message and the button remain.
                Log.e(TAG, "Packages: ${e.message}")
            }
        }
    }
}
