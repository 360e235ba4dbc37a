/*
 * Ends the detail-screen tour: it saves a flag in preferences and takes the overlay off the root
 * layout.
 */
package tv.talratec.app.ui.detail

import android.content.SharedPreferences
import android.view.ViewGroup
import tv.talratec.app.ui.home.TourOverlayView

class DetailTourListener(
    private val prefs: SharedPreferences,
    private val root: ViewGroup,
    private val tourView: TourOverlayView
) : TourOverlayView.TourListener {
    override fun onTourFinished() {
        prefs.edit().putBoolean("detail_tour_done", true).apply()
        root.removeView(tourView)
    }
}
