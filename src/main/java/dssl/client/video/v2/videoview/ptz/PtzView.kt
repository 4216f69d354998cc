/*
 * Builds a full-screen PTZ control overlay in code and connects it to a PtzFadingJoystick handed
 * in later. attachJoystick stores the stick and registers this view as its turn listener and the
 * zoom view as its zoom listener, so turn callbacks toggle the four direction arrows and speed
 * callbacks update the joystick view. Hold buttons read the stored stick on each touch and leave
 * touches unconsumed until one is attached. Preset taps and long presses go into two subjects that
 * closeControl completes; closeControl also stops the stick and detaches its listeners.
 */
package dssl.client.video.v2.videoview.ptz

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import dssl.client.widgets.PtzFadingJoystick
import dssl.client.widgets.PtzJoystickView
import dssl.client.widgets.PtzZoomView

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * The PTZ overlay of a video view: a joystick that turns the camera, with arrows showing the
 * direction of the turn, zoom, focus and iris buttons held while pressed, and preset buttons
 * (a tap moves the camera to the preset, a long press saves the current position to it).
 */
@SuppressLint("ViewConstructor", "ClickableViewAccessibility")
class PtzView(context: Context) : FrameLayout(context), PtzFadingJoystick.PtzTurnListener {

    /**
     * Emit preset numbers from 1 to PRESET_COUNT and reach callers only through hide(), so outside
     * code cannot push events into them.
     */
    private val presetChooseEvents = PublishSubject.create<Int>()
    private val presetUpdateEvents = PublishSubject.create<Int>()

    private val zoomView = PtzZoomView(context)
    private val joystickView = PtzJoystickView(context)
    /**
     * arrow() also adds each label to this layout, starting invisible; this works during property
     * initialisation because the FrameLayout constructor has already run.
     */
    private val arrowLeft = PtzArrow(arrow("◀", Gravity.START or Gravity.CENTER_VERTICAL))
    private val arrowRight = PtzArrow(arrow("▶", Gravity.END or Gravity.CENTER_VERTICAL))
    private val arrowUp = PtzArrow(arrow("▲", Gravity.TOP or Gravity.CENTER_HORIZONTAL))
    private val arrowDown = PtzArrow(arrow("▼", Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL))

    /**
     * Null before attachJoystick and again after closeControl; the hold buttons check it on every
     * touch.
     */
    private var joystick: PtzFadingJoystick? = null

    init {
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // Index 0 puts the zoom view beneath every child added later, including the arrows added
        // during property initialisation.
        addView(zoomView, 0, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // Example: at density 2.0 the joystick is 160 * 2 = 320 px square, centred.
        val stickSize = (JOYSTICK_SIZE_DP * resources.displayMetrics.density).toInt()
        addView(joystickView, LayoutParams(stickSize, stickSize, Gravity.CENTER))

        addView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(holdButton("Z+") { it.zoom(SPEED) })
            addView(holdButton("Z−") { it.zoom(-SPEED) })
            addView(holdButton("F+") { it.focus(SPEED) })
            addView(holdButton("F−") { it.focus(-SPEED) })
            addView(holdButton("I+") { it.iris(SPEED) })
            addView(holdButton("I−") { it.iris(-SPEED) })
        }, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.END or Gravity.CENTER_VERTICAL))

        addView(LinearLayout(context).apply {
            // Each button's listeners capture their own loop value, so button "3" emits 3.
            for (preset in 1..PRESET_COUNT) {
                addView(button(preset.toString()).apply {
                    setOnClickListener { presetChooseEvents.onNext(preset) }
                    // Returning true consumes the long press, so the click listener does not also
                    // fire and send a choose event for the same press.
                    setOnLongClickListener {
                        presetUpdateEvents.onNext(preset)
                        true
                    }
                })
            }
        }, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL))
    }

    /** Preset numbers to save the current position to (long presses). */
    fun getPresetUpdateEvents(): Observable<Int> = presetUpdateEvents.hide()

    /** Preset numbers to move to (taps). */
    fun getPresetChooseEvents(): Observable<Int> = presetChooseEvents.hide()

    /** Hands the overlay the camera's joystick; its turns and zooms are shown here. */
    fun attachJoystick(stick: PtzFadingJoystick) {
        joystick = stick
        joystickView.setPtzJoystick(stick)
        stick.setTurnListener(this)
        stick.setZoomListener(zoomView)
    }

    /** Stops the camera's movement and lets go of the joystick. */
    fun closeControl() {
        // Skipped when no joystick is attached; the rest of the teardown still runs.
        joystick?.run {
            stop()
            setTurnListener(null)
            setZoomListener(null)
        }
        joystick = null
        joystickView.setPtzJoystick(null)
        listOf(arrowLeft, arrowRight, arrowUp, arrowDown).forEach { it.hideArrow() }
        // Subscribers see both streams end, and later taps or long presses emit nothing, so the
        // overlay is not reusable for presets after this.
        presetChooseEvents.onComplete()
        presetUpdateEvents.onComplete()
    }

    /**
     * The signs pick the arrows: horizontal -3 and vertical 0 show only the left arrow, and 0 on
     * both hides all four; a positive vertical means up.
     */
    override fun onTurn(horizontal: Int, vertical: Int) {
        arrowLeft.setVisibility(horizontal < 0)
        arrowRight.setVisibility(horizontal > 0)
        arrowUp.setVisibility(vertical > 0)
        arrowDown.setVisibility(vertical < 0)
    }

    override fun onSpeedChanged(horizontal: Float, vertical: Float) {
        joystickView.setSpeed(horizontal, vertical)
    }

    private fun arrow(text: String, gravity: Int): View = label(text).also {
        it.visibility = View.INVISIBLE
        addView(it, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, gravity))
    }

    private fun label(text: String) = TextView(context).apply {
        this.text = text
        textSize = 20f
        setTextColor(Color.WHITE)
        setShadowLayer(4f, 0f, 0f, Color.BLACK)
        val padding = (8 * resources.displayMetrics.density).toInt()
        setPadding(padding, padding, padding, padding)
    }

    private fun button(text: String) = label(text).apply {
        setBackgroundColor(BUTTON_COLOR)
        isClickable = true
    }

    /** A button that drives one joystick axis while it is held; letting go lets the axis fade. */
    private fun holdButton(text: String, press: (PtzFadingJoystick) -> Unit) = button(text).apply {
        // Once a joystick is attached, every event is consumed, including moves, which change
        // nothing.
        setOnTouchListener { view, event ->
            val stick = joystick ?: return@setOnTouchListener false
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    view.isPressed = true
                    press(stick)
                }
                // CANCEL is treated like UP so a gesture taken over by a parent still releases the
                // axis instead of leaving it driven.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    view.isPressed = false
                    stick.fading()
                }
            }
            true
        }
    }

    companion object {
        /**
         * Passed to zoom, focus and iris on press; the negated value drives the opposite
         * direction.
         */
        private const val SPEED = 5f
        private const val PRESET_COUNT = 6
        private const val JOYSTICK_SIZE_DP = 160
        private val BUTTON_COLOR = Color.argb(0x80, 0x20, 0x20, 0x20)
    }
}
