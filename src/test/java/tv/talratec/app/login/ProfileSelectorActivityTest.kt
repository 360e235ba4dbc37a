/*
 * Robolectric tests for the profile picker: the list with its kids badge and PIN icons, the PIN
 * dialog's wrong and right entries, direct entry to a profile without a PIN, and an account with
 * no profiles. Each test signs in, opens the activity and waits for profiles loaded from the
 * backend. The View.all extension flattens a dialog's view tree so its input and button can be
 * found without ids. Results are checked through the next started activity and the profile saved
 * in SessionManager.
 */
package tv.talratec.app.login

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import tv.talratec.app.R
import tv.talratec.app.TestSupport
import tv.talratec.app.ui.home.HomeActivity
import tv.talratec.app.ui.profile.ProfileSelectorActivity
import tv.talratec.app.utils.SessionManager

@RunWith(RobolectricTestRunner::class)
class ProfileSelectorActivityTest {

    private val session get() = SessionManager(RuntimeEnvironment.getApplication())

    @Before
    fun setUp() {
        TestSupport.backend()
    }

    private fun open() = Robolectric.buildActivity(ProfileSelectorActivity::class.java).setup().get()

    /**
     * Depth-first in pre-order: the view itself, then each child's subtree in order. A view that
     * is not a ViewGroup yields just itself.
     */
    private fun View.all(): List<View> =
        listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())

    @Test
    fun profilesListedAndPinProfileAsksForPin() {
        TestSupport.signIn("ana@talratec.tv")
        val activity = open()
        val container = activity.findViewById<LinearLayout>(R.id.profilesContainer)
        // This account's three profiles are added asynchronously.
        TestSupport.waitUntil { container.childCount == 3 }
        val items = (0 until container.childCount).map { container.getChildAt(it) }
        assertEquals(listOf("Ana", "Peques", "Privado"), items.map { it.findViewById<TextView>(R.id.profileName).text.toString() })
        // Only the second profile has the kids badge. The PIN icon is hidden on the first and
        // shown on the third.
        assertEquals(View.VISIBLE, items[1].findViewById<View>(R.id.profileKidsBadge).visibility)
        assertEquals(View.GONE, items[0].findViewById<View>(R.id.profilePinIcon).visibility)
        assertEquals(View.VISIBLE, items[2].findViewById<View>(R.id.profilePinIcon).visibility)

        // A PIN profile opens a dialog instead of navigating.
        items[2].performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        val views = dialog.window!!.decorView.all()
        // single() fails the test unless the dialog has exactly one EditText; the button is found
        // by its label.
        val input = views.filterIsInstance<EditText>().single()
        val enter = views.filterIsInstance<Button>().single { it.text.toString() == "Entrar" }

        // A wrong PIN shows a toast, keeps the dialog open and starts nothing.
        input.setText("0000")
        enter.performClick()
        TestSupport.waitUntil { ShadowToast.getTextOfLatestToast() == "PIN incorrecto" }
        assertTrue(dialog.isShowing)
        assertNull(shadowOf(activity).peekNextStartedActivity())

        // The right PIN opens home and saves p3 as the selected profile.
        input.setText("1234")
        enter.performClick()
        TestSupport.waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(HomeActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertEquals("p3", session.getSelectedProfile()?.id)
    }

    @Test
    fun profileWithoutPinGoesHome() {
        TestSupport.signIn("ana@talratec.tv")
        val activity = open()
        val container = activity.findViewById<LinearLayout>(R.id.profilesContainer)
        TestSupport.waitUntil { container.childCount == 3 }
        // The second profile has no PIN, so navigation happens synchronously and no wait is
        // needed.
        container.getChildAt(1).performClick()
        assertEquals(HomeActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertEquals("p2", session.getSelectedProfile()?.id)
    }

    @Test
    fun noProfilesGoesStraightHome() {
        // An account with no profiles goes home once the load finishes, with no rows and no
        // profile selected.
        TestSupport.signIn("pedro@talratec.tv")
        val activity = open()
        TestSupport.waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(HomeActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertEquals(0, activity.findViewById<LinearLayout>(R.id.profilesContainer).childCount)
        assertNull(session.getSelectedProfile())
    }
}
