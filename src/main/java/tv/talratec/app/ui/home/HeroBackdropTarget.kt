/*
 * Displays a Glide-loaded bitmap as the home screen's hero backdrop and tints a companion view
 * from it. The bitmap is center-cropped into the backdrop, then Palette picks a dominant colour
 * asynchronously and the tint view gets a gradient of it; clearing the request drops the bitmap.
 */
package tv.talratec.app.ui.home

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.widget.ImageView

import androidx.palette.graphics.Palette

import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

class HeroBackdropTarget(private val activity: HomeActivity) : CustomTarget<Bitmap>() {
    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
        activity.heroBackdrop.scaleType = ImageView.ScaleType.CENTER_CROP
        activity.heroBackdrop.setImageBitmap(resource)

        // The callback runs after the image is already shown; a null palette or a missing dominant
        // swatch falls back to the same dark colour.
        Palette.from(resource).generate { palette ->
            val dominant = palette?.getDominantColor(Color.parseColor("#0A0F14"))
                ?: Color.parseColor("#0A0F14")
            val r = Color.red(dominant)
            val g = Color.green(dominant)
            val b = Color.blue(dominant)

            // Alphas 100, 60, 20 and 0 out of 255 fade the colour from the left edge to fully
            // transparent on the right.
            val tint = GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                intArrayOf(
                    Color.argb(100, r, g, b),
                    Color.argb(60, r, g, b),
                    Color.argb(20, r, g, b),
                    Color.argb(0, r, g, b)
                )
            )
            activity.heroColorTint.background = tint
        }
    }

    /**
     * The request is cleared and Glide may reuse its bitmap, so the backdrop lets go of it.
     */
    override fun onLoadCleared(placeholder: Drawable?) {
        activity.heroBackdrop.setImageDrawable(placeholder)
    }
}
