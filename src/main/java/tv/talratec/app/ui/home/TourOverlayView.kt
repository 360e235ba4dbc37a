/*
 * Dims the screen with a translucent layer, cuts a circular hole over each tour step's target
 * view, and draws a curved arrow from that hole to a description card inflated from a layout.
 * startTour stores the steps and listener, builds one progress dot per step and shows the first
 * step. showStep measures the target into the spotlight fields. positionCard later places the
 * card, derives the arrow ends from those fields and invalidates, so onDraw paints both. Finishing
 * the last step and the back key both hide the view and call onTourFinished. The overlay
 * intercepts every touch, and dispatchKeyEvent reports every key as handled.
 */
package tv.talratec.app.ui.home

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import tv.talratec.app.R
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

class TourOverlayView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    /**
     * Called when the back key is pressed or a step after the last one is requested.
     */
    interface TourListener { fun onTourFinished() }
    var listener: TourListener? = null

    private val overlayPaint = Paint().apply {
        color = Color.parseColor("#E6000000")
        style = Paint.Style.FILL
    }
    private val clearPaint = Paint().apply {
        xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        style = Paint.Style.FILL
        isAntiAlias = true
    }
    private val spotBorderPaint = Paint().apply {
        color = Color.parseColor("#1CE783")
        style = Paint.Style.STROKE
        strokeWidth = 3f
        isAntiAlias = true
    }
    private val arrowLinePaint = Paint().apply {
        color = Color.parseColor("#1CE783")
        style = Paint.Style.STROKE
        strokeWidth = 4f
        isAntiAlias = true
        strokeCap = Paint.Cap.ROUND
        pathEffect = null
    }
    private val arrowHeadPaint = Paint().apply {
        color = Color.parseColor("#1CE783")
        style = Paint.Style.FILL
        isAntiAlias = true
    }

    private var steps: List<TourStep> = emptyList()
    private var currentStep = 0
    /**
     * Spotlight centre and radius, taken from the target's screen coordinates; spotR stays 0 until
     * the first showStep, so no hole is cut before then.
     */
    private var spotX = 0f; private var spotY = 0f; private var spotR = 0f
    private var arrowStartX = 0f; private var arrowStartY = 0f
    private var arrowEndX = 0f; private var arrowEndY = 0f
    private var arrowFromRight = false
    private lateinit var descText: TextView
    private lateinit var okBtn: TextView
    private lateinit var dotsContainer: LinearLayout
    private lateinit var cardLayout: LinearLayout

    init {
        // The CLEAR xfermode in onDraw needs an offscreen layer, so it erases only this view's dim
        // layer rather than the pixels beneath it.
        setLayerType(LAYER_TYPE_HARDWARE, null)
        // FrameLayout skips onDraw by default; this turns it on.
        setWillNotDraw(false)
        isFocusable = true
        isFocusableInTouchMode = true
        isClickable = true
        isLongClickable = true
        inflate(context, R.layout.tour_card, this)
        descText = findViewById(R.id.tourDesc)
        okBtn = findViewById(R.id.tourOk)
        dotsContainer = findViewById(R.id.tourDots)
        cardLayout = findViewById(R.id.tourCard)
        okBtn.isFocusable = true
        okBtn.isFocusableInTouchMode = true
        okBtn.isClickable = true
        okBtn.setOnClickListener { nextStep() }
        // Every key the button sees is consumed, so D-pad presses never move focus off it; centre
        // or enter advances, and back closes the tour.
        okBtn.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN &&
                (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
                nextStep()
            } else if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_DOWN) {
                visibility = View.GONE; listener?.onTourFinished()
            }
            true
        }
    }

    fun startTour(tourSteps: List<TourStep>, listener: TourListener) {
        steps = tourSteps; this.listener = listener; currentStep = 0
        visibility = View.VISIBLE
        buildDots(); showStep(0)
    }

    private fun buildDots() {
        dotsContainer.removeAllViews()
        steps.forEachIndexed { i, _ ->
            val dot = View(context).apply {
                layoutParams = LinearLayout.LayoutParams(12, 12).also { it.setMargins(6, 0, 6, 0) }
                setBackgroundResource(R.drawable.tour_dot)
                alpha = if (i == 0) 1f else 0.25f
            }
            dotsContainer.addView(dot)
        }
    }

    private fun updateDots() {
        // The current step's dot is drawn fully opaque and the others at a quarter alpha.
        for (i in 0 until dotsContainer.childCount) dotsContainer.getChildAt(i).alpha = if (i == currentStep) 1f else 0.25f
    }

    private fun showStep(index: Int) {
        val step = steps[index]
        descText.text = step.title
        okBtn.text = if (index == steps.size - 1) "¡Entendido!" else "Siguiente"
        arrowFromRight = step.arrowFromRight
        updateDots()
        val loc = IntArray(2)
        step.targetView.getLocationOnScreen(loc)
        spotX = loc[0] + step.targetView.width / 2f
        spotY = loc[1] + step.targetView.height / 2f
        // A 200x100 target gives 100 + 28 = 128 px, which leaves a margin around the view.
        spotR = maxOf(step.targetView.width, step.targetView.height) / 2f + 28f
        positionCard(step)
        post { okBtn.requestFocus() }
    }

    private fun positionCard(step: TourStep) {
        // Posted because the card's size is only known after layout; showStep must already have
        // set the spotlight fields.
        cardLayout.post {
            val cw = cardLayout.width.toFloat(); val ch = cardLayout.height.toFloat()
            val sw = width.toFloat(); val sh = height.toFloat()
            // Guard: if not laid out yet, retry
            if (sw <= 0 || sh <= 0 || cw <= 0 || ch <= 0) {
                // Retries every 100 ms until this view and the card both have a size.
                postDelayed({ positionCard(step) }, 100)
                return@post
            }
            // Right-hand steps place the card 80 px past the spotlight edge, pulled back so that
            // it ends 24 px inside the right edge. For example, spotX 300 and spotR 128 give 508,
            // unless sw - cw - 24 is smaller. Other steps centre the card, keeping it at least 24
            // px from the left.
            val cardX = if (step.arrowFromRight) (spotX + spotR + 80f).coerceAtMost(sw - cw - 24f) else ((sw - cw) / 2f).coerceAtLeast(24f)
            // Centres the card vertically on the spotlight, keeping it 60 px from the top and 24
            // px from the bottom. The inner coerceAtLeast keeps the range valid when the card is
            // taller than the space.
            val cardY = (spotY - ch / 2f).coerceIn(60f, (sh - ch - 24f).coerceAtLeast(60f))
            cardLayout.x = cardX
            cardLayout.y = cardY
            // Right-hand arrows run from the spotlight's right edge to the card's left middle;
            // other arrows run from the spotlight's top to the card's bottom centre, each with an
            // 8 px gap.
            if (step.arrowFromRight) {
                arrowStartX = spotX + spotR + 8f; arrowStartY = spotY
                arrowEndX = cardX - 8f; arrowEndY = cardY + ch / 2f
            } else {
                arrowStartX = spotX; arrowStartY = spotY - spotR - 8f
                arrowEndX = cardX + cw / 2f; arrowEndY = cardY + ch + 8f
            }
            invalidate()
        }
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), overlayPaint)
        // Clearing the circle removes the dim layer there and shows the target; the border sits 2
        // px outside the hole.
        if (spotR > 0) {
            canvas.drawCircle(spotX, spotY, spotR, clearPaint)
            canvas.drawCircle(spotX, spotY, spotR + 2f, spotBorderPaint)
        }
        // The arrow coordinates stay 0 until positionCard has run, so no arrow is drawn before the
        // card is placed.
        if (arrowEndX != 0f && arrowStartX != 0f) {
            val dx = arrowEndX - arrowStartX; val dy = arrowEndY - arrowStartY
            // For right-hand arrows the control point stays level with the start, 60% of the way
            // across, so the line leaves horizontally; other arrows leave vertically.
            val cpX = if (arrowFromRight) arrowStartX + dx * 0.6f else arrowStartX
            val cpY = if (arrowFromRight) arrowStartY else arrowStartY + dy * 0.6f
            canvas.drawPath(Path().apply { moveTo(arrowStartX, arrowStartY); quadTo(cpX, cpY, arrowEndX, arrowEndY) }, arrowLinePaint)
            // The direction from the control point to the end matches the curve's direction at its
            // end, so the head points along the line; its sides lie 0.45 rad either side, 22 px
            // back.
            val angle = atan2((arrowEndY - cpY).toDouble(), (arrowEndX - cpX).toDouble()).toFloat()
            val headSize = 22f
            canvas.drawPath(Path().apply {
                moveTo(arrowEndX, arrowEndY)
                lineTo(arrowEndX - headSize * cos((angle - 0.45f).toDouble()).toFloat(),
                       arrowEndY - headSize * sin((angle - 0.45f).toDouble()).toFloat())
                lineTo(arrowEndX - headSize * cos((angle + 0.45f).toDouble()).toFloat(),
                       arrowEndY - headSize * sin((angle + 0.45f).toDouble()).toFloat())
                close()
            }, arrowHeadPaint)
        }
        super.onDraw(canvas)
    }

    private fun nextStep() {
        // Advancing past the last index ends the tour instead of showing a step.
        currentStep++
        if (currentStep >= steps.size) { visibility = View.GONE; listener?.onTourFinished(); return }
        showStep(currentStep)
        invalidate()
    }

    /**
     * Back closes the tour from anywhere in the overlay; every other key is passed down but
     * reported as consumed, so none reach views outside it.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_DOWN) {
            visibility = View.GONE; listener?.onTourFinished(); return true
        }
        super.dispatchKeyEvent(event); return true
    }

    /**
     * Children, including the OK button, never receive touches; the clickable overlay absorbs
     * them.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = true
}
