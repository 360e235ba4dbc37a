/*
 * Robolectric tests of SettingsActivity. The first test waits for the account name line, then
 * checks the other account lines and that each menu click leaves exactly one of four panels
 * visible. The second test answers the logout dialog twice. The negative button leaves the session
 * logged in and starts nothing. The positive button clears the session and its user and starts
 * LoginActivity with FLAG_ACTIVITY_CLEAR_TASK.
 */
package tv.talratec.app.settings

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import tv.talratec.app.R
import tv.talratec.app.TestSupport
import tv.talratec.app.ui.login.LoginActivity
import tv.talratec.app.ui.settings.SettingsActivity
import tv.talratec.app.utils.SessionManager

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {

    @Before
    fun setUp() {
        TestSupport.backend()
        TestSupport.signIn()
    }

    private fun start() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
    private fun text(a: SettingsActivity, id: Int) = a.findViewById<TextView>(id).text.toString()

    @Test
    fun showsTheAccountAndSwitchesPanels() {
        val a = start()
        // Only the name line is waited on; the other three lines are read once it matches.
        TestSupport.waitUntil { text(a, R.id.accountName) == "👤  Ana Torres" }
        assertEquals("📧  ana@talratec.tv", text(a, R.id.accountEmail))
        assertEquals("⭐  Plan: FREE", text(a, R.id.accountPlan))
        assertEquals("📱  Dispositivos máximos: 1", text(a, R.id.accountDevices))

        val panels = listOf(R.id.panelAccount, R.id.panelLanguage, R.id.panelParental, R.id.panelAbout)
        // Re-reads visibility on each call, so the result reflects the clicks made in between. A
        // list of exactly one id proves the other three panels are hidden.
        fun visible() = panels.filter { a.findViewById<View>(it).visibility == View.VISIBLE }
        assertEquals(listOf(R.id.panelAccount), visible())
        a.findViewById<TextView>(R.id.menuParental).performClick()
        assertEquals(listOf(R.id.panelParental), visible())
        a.findViewById<TextView>(R.id.menuAccount).performClick()
        assertEquals(listOf(R.id.panelAccount), visible())
    }

    @Test
    fun logoutAsksThenClearsTheSessionAndReturnsToLogin() {
        val a = start()
        // A separate SessionManager on the application context, read only after each dialog
        // answer.
        val session = SessionManager(RuntimeEnvironment.getApplication())
        a.findViewById<TextView>(R.id.menuLogout).performClick()
        // Answers the dialog the logout click just showed. The negative button comes first, so the
        // null check below proves that cancelling starts no activity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        TestSupport.waitUntil { true }
        assertTrue(session.isLoggedIn())
        assertNull(shadowOf(a).nextStartedActivity)

        a.findViewById<TextView>(R.id.menuLogout).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestSupport.waitUntil { true }
        assertFalse(session.isLoggedIn())
        assertNull(session.getUser())
        val next = shadowOf(a).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component?.className)
        // Checks only that the clear-task bit is set; other flags may be present too.
        assertTrue(next.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
    }
}
