package tv.talratec.app

import android.os.Looper
import org.robolectric.RuntimeEnvironment
import kotlinx.coroutines.runBlocking
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import tv.talratec.app.api.RetrofitClient
import tv.talratec.app.models.LoginRequest
import tv.talratec.app.models.Profile
import tv.talratec.app.models.User
import tv.talratec.app.utils.SessionManager
import tv.talratec.stub.BackendStub

/** Shared set-up for the screen tests: the stub backend, a signed-in session, and waiting on async work. */
object TestSupport {

    /**
     * Reset after start so each test begins with fresh stub data, even when the server is already
     * running. The return value is the stub's address.
     */
    fun backend(): String = BackendStub.start().also { BackendStub.reset() }

    /** Signs in through the app's own ApiService and stores the session as LoginActivity does. */
    fun signIn(email: String = "ana@talratec.tv", profile: Profile? = null): String {
        // body()!! throws when login is refused, so a bad stub account fails the test here.
        val body = runBlocking { RetrofitClient.api.login(LoginRequest(email, "talratec1")) }.body()!!
        val session = SessionManager(RuntimeEnvironment.getApplication())
        session.saveToken(body.token)
        session.saveUser(User(body.id, body.name, body.email, body.plan, body.planId, body.planExpiresAt, body.maxDevices, body.isDemo))
        // The default null profile also clears a profile chosen by an earlier test.
        session.saveSelectedProfile(profile)
        return body.token
    }

    /** Runs the main looper and waits for background work until [cond] holds. */
    fun waitUntil(timeoutMs: Long = 8000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // Idling runs queued main-thread work, such as posted replies. The sleep below gives
            // background threads time to finish.
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            // The condition is checked before the deadline, so a last idle pass that meets it
            // still passes.
            if (System.currentTimeMillis() > end) fail("condition not met in ${timeoutMs} ms")
            Thread.sleep(20)
        }
    }
}
