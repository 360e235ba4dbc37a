/*
 * Ends the home screen tour by saving home_tour_done in preferences, giving focus back to the main
 * content and side menu, and detaching the overlay from the root.
 */
package tv.talratec.app.ui.home

import android.content.SharedPreferences
import android.view.ViewGroup

class HomeTourListener(
    private val prefs: SharedPreferences,
    private val mainContainer: ViewGroup?,
    private val sideMenu: ViewGroup?,
    private val root: ViewGroup,
    private val tourView: TourOverlayView
) : TourOverlayView.TourListener {

    override fun onTourFinished() {
        prefs.edit().putBoolean("home_tour_done", true).apply()

        // Restore normal focus behaviour on containers, then remove the overlay.
        mainContainer?.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        // The side menu takes focus before its children, unlike the main container.
        sideMenu?.descendantFocusability = ViewGroup.FOCUS_BEFORE_DESCENDANTS
        root.removeView(tourView)
    }
}
