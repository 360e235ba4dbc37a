/*
 * Starts the backend stub, then looks up the package's launcher activity and takes it through
 * Robolectric's full setup on a 960x540 landscape mdpi screen. Native graphics mode makes draw
 * produce real pixels. After a fixed three-second wait, it prints the text of each visible view
 * and writes the decor view to a PNG.
 */
package tv.talratec.app

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import tv.talratec.stub.BackendStub

/**
 * Starts the app as the README says: the stub backend, then the manifest's launcher activity under
 * Robolectric; prints the texts on screen and saves the screen as a PNG (-Dscreen=path).
 * Not a test: surefire runs it only when named with -Dtest=AppLauncher.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class AppLauncher {

    @Test
    fun start() {
        println("Backend stub at ${BackendStub.start()}")
        val app = RuntimeEnvironment.getApplication()
        val launcher = app.packageManager.queryIntentActivities(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName), 0
        ).first().activityInfo.name
        println("Launching $launcher")
        val activity = Robolectric.buildActivity(Class.forName(launcher) as Class<android.app.Activity>).setup().get()
        val end = System.currentTimeMillis() + 3000
        // The condition is only a deadline, so waitUntil just idles the main looper and sleeps for
        // about 3 s; its 8 s timeout is never reached.
        TestSupport.waitUntil { System.currentTimeMillis() > end }
        val root = activity.window.decorView
        printTexts(root)
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File(System.getProperty("screen") ?: "target/screen.png").absoluteFile
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved to $file")
    }

    private fun printTexts(view: View) {
        // An INVISIBLE or GONE view hides its whole subtree, so recursion stops there.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) println("  ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
