/*
 * One tour stop: the view to spotlight, its card text and the card's side.
 */
package tv.talratec.app.ui.home

import android.view.View

data class TourStep(
    val targetView: View,
    val title: String,
    val arrowFromRight: Boolean = false
)
