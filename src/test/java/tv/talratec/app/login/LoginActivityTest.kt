/*
 * Robolectric tests for the launcher login screen: the QR code flow confirmed from a phone, email
 * sign-in and its error messages, the expired-trial screen, and skipping login when a session
 * already exists. Each test starts from the backend that setUp starts; BackendStub calls change
 * its state mid-test to confirm or expire QR codes. launch() returns only once the first QR code
 * is shown. pollUntil idles two seconds of clock on every failed check, so a state that the
 * activity only learns by polling gets reached. Session state is read back through a new
 * SessionManager each time.
 */
package tv.talratec.app.login

import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tv.talratec.app.R
import tv.talratec.app.TestSupport
import tv.talratec.app.ui.login.LoginActivity
import tv.talratec.app.ui.login.TrialExpiredActivity
import tv.talratec.app.ui.profile.ProfileSelectorActivity
import tv.talratec.app.utils.SessionManager
import tv.talratec.stub.BackendStub

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    /**
     * A getter, not a stored value: each read builds a SessionManager over the application context
     * and sees whatever is stored at that moment.
     */
    private val session get() = SessionManager(RuntimeEnvironment.getApplication())

    @Before
    fun setUp() {
        TestSupport.backend()
    }

    /** Opens the launcher screen and waits for its first QR code. */
    private fun launch(): LoginActivity {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // The QR image turns visible only after the first code has loaded.
        TestSupport.waitUntil { activity.findViewById<View>(R.id.qrImage).visibility == View.VISIBLE }
        return activity
    }

    private fun LoginActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Fills both fields and taps login. The same helper drives both the validation errors and the
     * backend errors.
     */
    private fun LoginActivity.signIn(email: String, password: String) {
        findViewById<EditText>(R.id.emailInput).setText(email)
        findViewById<EditText>(R.id.passwordInput).setText(password)
        findViewById<Button>(R.id.loginBtn).performClick()
    }

    /** Advances the poll clock until [cond] holds. */
    private fun pollUntil(cond: () -> Boolean) = TestSupport.waitUntil {
        // A true check returns at once. A false one idles the main looper 2 s and returns false,
        // so each retry moves the clock past the activity's poll delay.
        cond() || run { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000)); false }
    }

    @Test
    fun emailLoginSavesSessionAndOpensProfileSelector() {
        val activity = launch()
        // Switching to email shows the email form and hides the QR container.
        activity.findViewById<Button>(R.id.switchToEmailBtn).performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.emailContainer).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.qrContainer).visibility)

        activity.signIn("ana@talratec.tv", "talratec1")
        // peek leaves the intent in place so the next line can take it.
        TestSupport.waitUntil { shadowOf(activity).peekNextStartedActivity() != null }

        assertEquals(ProfileSelectorActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        // The login screen finishes itself after navigating, so it is not left on the back stack.
        assertTrue(activity.isFinishing)
        assertEquals("ana@talratec.tv", session.getUser()?.email)
        assertTrue(session.isLoggedIn())
    }

    @Test
    fun loginErrorsShowTheirMessages() {
        val activity = launch()
        activity.findViewById<Button>(R.id.switchToEmailBtn).performClick()
        val error = activity.findViewById<TextView>(R.id.errorText)

        // An empty password is rejected locally: the message is set synchronously, with no wait.
        activity.signIn("ana@talratec.tv", "")
        assertEquals("Por favor ingresa tu email y contraseña", error.text.toString())

        // A wrong password goes to the backend, so its message is waited for.
        activity.signIn("ana@talratec.tv", "otra")
        TestSupport.waitUntil { error.text.toString() == "Email o contraseña incorrectos" }
        assertEquals(View.VISIBLE, error.visibility)

        // For this account the backend answers with a message that starts "Detectamos actividad
        // inusual". Nothing is saved and no screen opens.
        activity.signIn("abuso@talratec.tv", "talratec1")
        TestSupport.waitUntil { error.text.startsWith("Detectamos actividad inusual") }
        assertFalse(session.isLoggedIn())
        assertEquals(null, shadowOf(activity).peekNextStartedActivity())
    }

    @Test
    fun expiredTrialOpensPlansAndBackToLoginClearsSession() {
        val activity = launch()
        activity.findViewById<Button>(R.id.switchToEmailBtn).performClick()
        activity.signIn("vencido@talratec.tv", "talratec1")
        TestSupport.waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(TrialExpiredActivity::class.java.name, intent.component?.className)
        // An expired trial opens TrialExpiredActivity without saving a session.
        assertFalse(session.isLoggedIn())

        // A token is stored by hand so the button's clearing can be seen.
        session.saveToken("old-token")
        val trial = Robolectric.buildActivity(TrialExpiredActivity::class.java, intent).setup().get()
        val plans = trial.findViewById<LinearLayout>(R.id.trialBanner)
        // The two plan rows are added to the banner after an asynchronous load.
        TestSupport.waitUntil { plans.childCount == 2 }
        assertTrue(trial.findViewById<TextView>(R.id.trialBannerText).text.contains("ha terminado"))
        assertEquals(
            listOf("Premium Mensual — 4.99 USD", "Premium Anual — 49.99 USD"),
            (0 until plans.childCount).map { (plans.getChildAt(it) as TextView).text.toString() }
        )

        // The back-to-login button clears the session and opens LoginActivity.
        trial.findViewById<Button>(R.id.trialBannerBtn).performClick()
        assertFalse(session.isLoggedIn())
        assertEquals(LoginActivity::class.java.name, shadowOf(trial).nextStartedActivity.component?.className)
    }

    @Test
    fun signedInUserSkipsLogin() {
        // With a session already stored, LoginActivity forwards during setup, so no wait is
        // needed.
        TestSupport.signIn("pedro@talratec.tv")
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals(ProfileSelectorActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun qrCodeConfirmedOnThePhoneSignsIn() {
        val activity = launch()
        val code = activity.text(R.id.qrCode)
        // The displayed code is exactly six characters long.
        assertEquals(6, code.length)

        // The QR bitmap's pixels are decoded with ZXing. The payload must be the login deep link
        // carrying the same code shown as text.
        val bitmap = (activity.findViewById<ImageView>(R.id.qrImage).drawable as BitmapDrawable).bitmap
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val decoded = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels))))
        assertEquals("streamo-tv://login?code=$code", decoded.text)

        // The stub marks the code confirmed for an account. The activity finds out only on its
        // next poll.
        BackendStub.confirmQrCode(code, "ana@talratec.tv")
        // The status message comes first and the session is saved with it. Navigation follows on a
        // later poll.
        pollUntil { activity.text(R.id.qrStatus) == "✓ Cuenta gratuita — 4 Días de Acceso en TV" }
        assertEquals("ana@talratec.tv", session.getUser()?.email)
        pollUntil { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(ProfileSelectorActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun expiredQrCodeOffersRefresh() {
        val activity = launch()
        val first = activity.text(R.id.qrCode)
        val refresh = activity.findViewById<Button>(R.id.qrRefreshBtn)
        assertEquals(View.GONE, refresh.visibility)

        // Expiring every code makes the next poll show the refresh button and the expired message.
        BackendStub.expireQrCodes()
        pollUntil { refresh.visibility == View.VISIBLE }
        assertEquals("Código expirado. Genera uno nuevo.", activity.text(R.id.qrStatus))

        // Refresh asks for a new code. The wait needs a six-character code that differs from the
        // first one.
        refresh.performClick()
        TestSupport.waitUntil { activity.text(R.id.qrCode).length == 6 && activity.text(R.id.qrCode) != first }
        assertEquals(View.GONE, refresh.visibility)
        assertFalse(session.isLoggedIn())
        assertNotEquals(first, activity.text(R.id.qrCode))
    }
}
