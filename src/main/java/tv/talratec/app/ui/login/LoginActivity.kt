/*
 * Runs the TV sign-in screen, which offers two ways in: a QR or short code confirmed from a phone,
 * or email and password. On create, a stored session skips straight to the profile selector.
 * Otherwise the screen asks the server for a one-time code, draws it as a QR image and polls the
 * server every two seconds until that code is confirmed or expires. The polling state (sessionId,
 * the handler and its runnable) is shared by the QR methods and the lifecycle callbacks, which
 * stop polling on pause and restart it on resume. Both login paths save the token and user through
 * SessionManager before leaving.
 */
package tv.talratec.app.ui.login

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import tv.talratec.app.R
import tv.talratec.app.api.RetrofitClient
import tv.talratec.app.models.LoginRequest
import tv.talratec.app.models.User
import tv.talratec.app.ui.profile.ProfileSelectorActivity
import tv.talratec.app.utils.SessionManager
import tv.talratec.app.utils.StyledQrGenerator

class LoginActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "LoginActivity"
        /**
         * Base URL for the raw HttpURLConnection calls in the QR flow, taken from the "api.base"
         * system property when it is set and from the built-in default otherwise.
         */
        private val API_BASE = System.getProperty("api.base") ?: "https://api.streamo.example/api"
        /**
         * Delay in milliseconds between QR status polls.
         */
        private const val QR_POLL_INTERVAL = 2000L // 2 segundos
    }

    /**
     * Created first in onCreate, before any login check or save.
     */
    lateinit var session: SessionManager

    // Vistas email/contraseña
    private lateinit var emailInput: EditText
    private lateinit var passwordInput: EditText
    private lateinit var loginBtn: Button
    private lateinit var progressBar: ProgressBar
    private lateinit var errorText: TextView

    // Vistas QR
    private lateinit var qrImage: ImageView
    private lateinit var qrCode: TextView
    lateinit var qrStatus: TextView
    private lateinit var qrContainer: View
    private lateinit var emailContainer: View
    private lateinit var switchToQrBtn: Button
    private lateinit var switchToEmailBtn: Button
    private lateinit var qrProgress: ProgressBar
    lateinit var qrRefreshBtn: Button

    /**
     * Server session id for the QR code on screen. generateQrCode sets it, and it is cleared once
     * a confirmation is handled. The expiry timer and the poll results compare against it so that
     * stale work for an older code is ignored.
     */
    private var sessionId: String? = null
    /**
     * The handler and runnable are either both set, while a poll loop is scheduled, or both null.
     */
    private var qrPollingHandler: Handler? = null
    private var qrPollingRunnable: Runnable? = null
    private var isQrMode = false
    private var appUpdateManager: AppUpdateManager? = null
    /**
     * Request code shared by both update-flow launches and checked in onActivityResult.
     */
    private val UPDATE_REQUEST_CODE = 500

    /**
     * Asks Play for update info and launches the immediate update flow only when an update is
     * available and that type is allowed. The manager is kept so that onResume can resume an
     * update already in progress.
     */
    private fun checkForUpdates() {
        val manager = AppUpdateManagerFactory.create(this)
        appUpdateManager = manager
        manager.appUpdateInfo.addOnSuccessListener { info ->
            if (info.updateAvailability() == com.google.android.play.core.install.model.UpdateAvailability.UPDATE_AVAILABLE
                && info.isUpdateTypeAllowed(com.google.android.play.core.install.model.AppUpdateType.IMMEDIATE)) {
                manager.startUpdateFlowForResult(info, com.google.android.play.core.install.model.AppUpdateType.IMMEDIATE, this@LoginActivity, UPDATE_REQUEST_CODE)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Closes the screen if the immediate update flow ends without RESULT_OK, so sign-in is not
        // reachable without finishing the update.
        if (requestCode == UPDATE_REQUEST_CODE && resultCode != RESULT_OK) finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        session = SessionManager(this)

        // Si ya está logueado, ir directo al selector de perfil
        if (session.isLoggedIn()) {
            // The return also skips setContentView, so none of the lateinit views get initialized
            // on this path.
            goToProfileSelector()
            return
        }

        initApp()
    }

    private fun initApp() {
        // The layout must be set before initViews looks up views, and the view fields must be set
        // before the listeners and showQrMode use them.
        setContentView(R.layout.activity_login)
        initViews()
        setupListeners()
        showQrMode() // Modo QR por defecto
        generateQrCode()
        checkForUpdates()
    }

    private fun initViews() {
        emailInput = findViewById(R.id.emailInput)
        passwordInput = findViewById(R.id.passwordInput)
        loginBtn = findViewById(R.id.loginBtn)
        progressBar = findViewById(R.id.progressBar)
        errorText = findViewById(R.id.errorText)
        qrImage = findViewById(R.id.qrImage)
        qrCode = findViewById(R.id.qrCode)
        qrStatus = findViewById(R.id.qrStatus)
        qrContainer = findViewById(R.id.qrContainer)
        emailContainer = findViewById(R.id.emailContainer)
        switchToQrBtn = findViewById(R.id.switchToQrBtn)
        switchToEmailBtn = findViewById(R.id.switchToEmailBtn)
        qrProgress = findViewById(R.id.qrProgress)
        qrRefreshBtn = findViewById(R.id.qrRefreshBtn)
    }

    private fun setupListeners() {
        loginBtn.setOnClickListener { doLogin() }
        // Coming back to QR mode always requests a fresh code instead of reusing the old one.
        switchToQrBtn.setOnClickListener { showQrMode(); generateQrCode() }
        switchToEmailBtn.setOnClickListener { showEmailMode() }
        qrRefreshBtn.setOnClickListener { generateQrCode() }
    }

    private fun showQrMode() {
        isQrMode = true
        qrContainer.visibility = View.VISIBLE
        emailContainer.visibility = View.GONE
        switchToQrBtn.visibility = View.GONE
        switchToEmailBtn.visibility = View.VISIBLE
    }

    private fun showEmailMode() {
        isQrMode = false
        qrContainer.visibility = View.GONE
        emailContainer.visibility = View.VISIBLE
        switchToQrBtn.visibility = View.VISIBLE
        switchToEmailBtn.visibility = View.GONE
        // Only polling stops here; sessionId is kept, so onResume would restart polling if QR mode
        // is shown again without a new code.
        stopQrPolling()
    }

    // ============================================================
    // QR CODE LOGIN
    // ============================================================

    private fun generateQrCode() {
        // Cancels any running poll loop first, so only one loop is ever scheduled for the current
        // code.
        stopQrPolling()
        qrProgress.visibility = View.VISIBLE
        qrImage.visibility = View.GONE
        qrCode.text = "Generando código..."
        qrStatus.text = "Abre Streamo en tu teléfono y escanea el QR"
        qrRefreshBtn.visibility = View.GONE

        lifecycleScope.launch {
            try {
                val result = withContext(Dispatchers.IO) {
                    val url = URL("$API_BASE/auth/tv/generate-code")
                    val conn = url.openConnection() as HttpURLConnection
                    conn.requestMethod = "POST"
                    conn.setRequestProperty("Content-Type", "application/json")
                    conn.doOutput = true
                    val response = try {
                        // Sends an empty JSON object as the POST body. For error statuses,
                        // HttpURLConnection throws when the input stream is read, and the catch
                        // below handles it.
                        conn.outputStream.write("{}".toByteArray())
                        conn.inputStream.bufferedReader().readText()
                    } finally { conn.disconnect() }
                    JSONObject(response)
                }

                // getString throws if sessionId or code is missing, which lands in the catch and
                // shows the retry button.
                sessionId = result.getString("sessionId")
                val code = result.getString("code")

                // Generar QR
                val qrContent = "streamo-tv://login?code=$code"
                val bitmap = withContext(Dispatchers.Default) {
                    // Builds a 400-pixel bitmap on the Default dispatcher so that QR encoding
                    // stays off the main thread.
                    StyledQrGenerator.generate(qrContent, 400, null)
                }

                qrProgress.visibility = View.GONE
                qrImage.visibility = View.VISIBLE
                qrImage.setImageBitmap(bitmap)
                qrCode.text = code
                qrStatus.text = "Escanea con tu teléfono o ingresa el código en la app Streamo"

                // Iniciar polling
                startQrPolling()

                // Expirar después de 5 min (solo si sigue vigente este mismo código)
                val generatedSessionId = sessionId
                // Fires after 300,000 ms, which is five minutes. The captured id means a timer
                // from an older code does nothing after a refresh has replaced sessionId, and the
                // isQrMode check leaves email mode untouched.
                Handler(Looper.getMainLooper()).postDelayed({
                    if (isQrMode && sessionId == generatedSessionId) {
                        qrStatus.text = "Código expirado. Genera uno nuevo."
                        qrRefreshBtn.visibility = View.VISIBLE
                        stopQrPolling()
                    }
                }, 300_000L)

            } catch (e: Exception) {
                // Any network, status or JSON failure ends here, and the refresh button lets the
                // user try again.
                Log.e(TAG, "QR error: ${e.message}", e)
                qrProgress.visibility = View.GONE
                qrStatus.text = "Error al generar código. Intenta de nuevo."
                qrRefreshBtn.visibility = View.VISIBLE
            }
        }
    }

    private fun startQrPolling() {
        // Does nothing when no code has been generated yet.
        val sid = sessionId ?: return
        qrPollingHandler = Handler(Looper.getMainLooper())
        qrPollingRunnable = object : Runnable {
            override fun run() {
                // Each tick starts a network call and reschedules itself without waiting for that
                // call, so responses can arrive late or out of order. The sid check in
                // pollQrStatus covers this.
                pollQrStatus(sid)
                qrPollingHandler?.postDelayed(this, QR_POLL_INTERVAL)
            }
        }
        // The first poll runs right away rather than after the interval.
        qrPollingHandler?.post(qrPollingRunnable!!)
    }

    fun stopQrPolling() {
        // Removes the pending tick. When nothing is scheduled it does nothing, which is why it can
        // be called freely from pause, destroy and mode switches.
        qrPollingRunnable?.let { qrPollingHandler?.removeCallbacks(it) }
        qrPollingHandler = null
        qrPollingRunnable = null
    }

    private fun pollQrStatus(sid: String) {
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val url = URL("$API_BASE/auth/tv/poll/$sid")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"

                // A non-200 reply is skipped without any UI change, and the next tick simply asks
                // again.
                if (conn.responseCode != 200) {
                    conn.disconnect()
                    return@launch
                }

                val response = try { conn.inputStream.bufferedReader().readText() } finally { conn.disconnect() }
                val result = JSONObject(response)

                val status = result.getString("status")

                // The status is read on IO, but UI and session changes happen on the main thread.
                withContext(Dispatchers.Main) {
                    // Only the first confirmed reply for this code counts: polls still in flight
                    // find sessionId cleared and neither save nor navigate again.
                    if (status == "confirmed" && sessionId == sid) {
                        // Polling is stopped and sessionId is cleared before the fields are read.
                        // A missing id, name, email, user or token makes getString throw before
                        // anything is saved, and the outer catch only logs it.
                        stopQrPolling()
                        sessionId = null

                        val userObj = result.getJSONObject("user")
                        val token = result.getString("token")

                        // Guardar sesión
                        session.saveToken(token)
                        // Optional fields fall back to defaults: plan becomes "free", maxDevices
                        // becomes 1 and is_demo becomes 0. The field is_demo is read as an
                        // integer.
                        session.saveUser(User(
                            id = userObj.getString("id"),
                            name = userObj.getString("name"),
                            email = userObj.getString("email"),
                            plan = userObj.optString("plan", "free"),
                            planId = userObj.optString("planId", null),
                            planExpiresAt = userObj.optString("planExpiresAt", null),
                            maxDevices = userObj.optInt("maxDevices", 1),
                            isDemo = userObj.optInt("is_demo", 0)
                        ))

                        // Any plan other than "premium", including a missing one, shows the
                        // free-account message.
                        val userPlan = userObj.optString("plan", "free")
                        qrStatus.text = if (userPlan == "premium") "✓ ¡Bienvenido, ${userObj.getString("name")}!"
                                        else "✓ Cuenta gratuita — 4 Días de Acceso en TV"
                        // The 1.5-second delay keeps the welcome text on screen before leaving.
                        Handler(Looper.getMainLooper()).postDelayed({
                            goToProfileSelector()
                        }, 1500)

                    } else if (status == "expired_disabled") {
                        stopQrPolling()
                        qrStatus.text = "Código expirado. Genera uno nuevo."
                        qrRefreshBtn.visibility = View.VISIBLE
                    }
                }

            } catch (e: Exception) {
                // Poll failures are only logged, and the loop keeps running on its next tick.
                Log.e(TAG, "Poll error: ${e.message}")
            }
        }
    }

    // ============================================================
    // EMAIL/PASSWORD LOGIN
    // ============================================================

    private fun doLogin() {
        val email = emailInput.text.toString().trim()
        // Both fields are trimmed, so input made only of spaces counts as empty.
        val password = passwordInput.text.toString().trim()

        if (email.isEmpty() || password.isEmpty()) {
            errorText.text = "Por favor ingresa tu email y contraseña"
            errorText.visibility = View.VISIBLE
            return
        }

        setLoading(true)
        errorText.visibility = View.GONE

        lifecycleScope.launch {
            try {
                // Falls back to "unknown" when ANDROID_ID returns null.
                val deviceId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown"
                val response = RetrofitClient.api.login(
                    LoginRequest(
                        email = email,
                        password = password,
                        device_name = "Streamo TV",
                        device_model = Build.MODEL,
                        platform = "android-tv",
                        device_id = deviceId
                    )
                )

                // Success needs both a 2xx status and a parsed body. An empty 2xx reply goes to
                // the error branch.
                if (response.isSuccessful && response.body() != null) {
                    val body = response.body()!!

                    session.saveToken(body.token)
                    session.saveUser(User(
                        id = body.id,
                        name = body.name,
                        email = body.email,
                        plan = body.plan,
                        planId = body.planId,
                        planExpiresAt = body.planExpiresAt,
                        maxDevices = body.maxDevices,
                        isDemo = body.isDemo
                    ))
                    // Guardar tvTrialStart si el login lo devolvió
                    if (!body.tvTrialStart.isNullOrEmpty()) {
                        // The trial start is stored only when the server sent a non-empty value,
                        // so an earlier stored value is otherwise kept.
                        getSharedPreferences("talratec_prefs", MODE_PRIVATE)
                            .edit().putString("tv_trial_start", body.tvTrialStart).apply()
                    }

                    goToProfileSelector()
                } else {
                    // The error body is read once and reused for both JSON parses below.
                    val rawError = response.errorBody()?.string() ?: ""
                    // A body that is not JSON, or that has no code, yields an empty string and
                    // falls through to the generic branch.
                    val code = try { JSONObject(rawError).optString("code", "") } catch (_: Exception) { "" }
                    when (code) {
                        "TRIAL_EXPIRED" -> {
                            startActivity(Intent(this@LoginActivity, TrialExpiredActivity::class.java))
                            finish()
                        }
                        "TRIAL_ABUSE" -> {
                            errorText.text = "Detectamos actividad inusual en esta cuenta. Contáctanos desde la app móvil si crees que es un error."
                            errorText.visibility = View.VISIBLE
                        }
                        else -> {
                            // Shows the server's "error" field, or a fixed fallback if it is
                            // missing. A non-JSON or empty body instead shows the HTTP status, for
                            // example "Error 500".
                            val msg = try { JSONObject(rawError).optString("error", "Error desconocido") } catch (_: Exception) { "Error ${response.code()}" }
                            errorText.text = msg
                            errorText.visibility = View.VISIBLE
                        }
                    }
                }
            } catch (e: Exception) {
                // Network or other thrown errors show the exception message directly.
                errorText.text = "Error: ${e.message}"
                errorText.visibility = View.VISIBLE
            }
            // Runs after every branch, including the ones that navigate away, so the form is never
            // left disabled on this screen.
            setLoading(false)
        }
    }

    /**
     * Locks the button and both fields while a request is in flight, which prevents a second
     * submit.
     */
    private fun setLoading(loading: Boolean) {
        progressBar.visibility = if (loading) View.VISIBLE else View.GONE
        loginBtn.isEnabled = !loading
        emailInput.isEnabled = !loading
        passwordInput.isEnabled = !loading
    }

    fun goToProfileSelector() {
        val intent = Intent(this, ProfileSelectorActivity::class.java)
        // Clearing the task means Back from the profile selector cannot return to this login
        // screen.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        stopQrPolling()
    }

    override fun onPause() {
        super.onPause()
        // Polling stops whenever the screen leaves the foreground, and onResume restarts it.
        stopQrPolling()
    }

    override fun onResume() {
        super.onResume()
        // Resumes polling for the same code, with a fresh loop that uses the current sessionId.
        if (isQrMode && sessionId != null) {
            startQrPolling()
        }
        // Reanudar una actualización inmediata que ya estaba en curso
        appUpdateManager?.appUpdateInfo?.addOnSuccessListener { info ->
            if (info.updateAvailability() == com.google.android.play.core.install.model.UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                appUpdateManager?.startUpdateFlowForResult(info, com.google.android.play.core.install.model.AppUpdateType.IMMEDIATE, this@LoginActivity, UPDATE_REQUEST_CODE)
            }
        }
    }
}
