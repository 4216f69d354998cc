/*
 * Hosts a single TextureView inside a FrameLayout, sizes it to a requested aspect ratio, mirrors
 * or turns its picture through the texture transform, and lets a ZoomEngine pinch and pan it.
 * Sizing is driven by layout. A bounds change makes onLayout post a relayout and set
 * waitUpdateTextureSize. The next pass posts updateTextureSize, and the layout that follows the
 * texture's new layout params reapplies updateTextureTransform. The engine reports each new matrix
 * to onUpdate, which either moves the child view itself or has drawChild paint through the matrix,
 * depending on clickableChildren.
 */
package dssl.client.widgets

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.RectF
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.otaliastudios.zoom.ZoomApi
import com.otaliastudios.zoom.ZoomEngine
import dssl.client.R
import kotlin.math.abs

class AspectTransformTextureLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), ZoomEngine.Listener {
    /**
     * Chooses how the zoom matrix reaches the child: true moves the child view through its scale
     * and translation, false leaves it in place and draws it through the matrix in drawChild.
     */
    private var clickableChildren = false
    /**
     * Set by onLayout when this view's bounds changed in that pass; read by the next onSizeChanged
     * and onLayout.
     */
    private var waitUpdateTextureSize = false
    lateinit var zoomEngine: ZoomEngine
        private set
    /**
     * Copy of the latest ZoomEngine matrix, set in onUpdate and read by updateTransform and
     * drawChild.
     */
    private var transformMatrix: Matrix = Matrix()
    /**
     * Scratch array that updateTransform fills from transformMatrix to read scale and translation.
     */
    private var matrixValues: FloatArray = FloatArray(9)
    /**
     * Content bounds handed to the engine, equal to the sized TextureView; also the base of the
     * scroll ranges.
     */
    private var childRect: RectF = RectF()
    lateinit var textureView: TextureView
        private set

    /**
     * Width over height of the picture; zero or below, as with the default -1, lets the texture
     * fill the view.
     */
    var aspectRatio: Float = -1F
        set(value) {
            if (value != field) {
                field = value
                updateTextureSize()
            }
        }
    var flipMode = FlipMode.NONE
        set(value) {
            if (value != field) {
                field = value
                updateTextureTransform()
            }
        }
    var rotateMode = RotateMode.NONE
        set(value) {
            if (value != field) {
                // Crossing between a quarter turn and a half or no turn swaps which side the ratio
                // governs, so the texture must be re-sized; otherwise only the transform changes.
                val diffOrthogonal = value.isOrthogonal != field.isOrthogonal
                field = value
                if (diffOrthogonal) {
                    updateTextureSize()
                } else {
                    updateTextureTransform()
                }
            }
        }

    init {
        // The TypedArray is recycled right after initLayout has read it.
        val a = context.theme.obtainStyledAttributes(attrs, R.styleable.ZoomEngine, defStyleAttr, 0)
        initLayout(a)
        a.recycle()
        // Clears the skip-draw flag so this group's own draw pass runs rather than only
        // dispatching to the child.
        setWillNotDraw(false)
        initTexture(context)
    }

    override fun addView(child: View, index: Int, params: ViewGroup.LayoutParams) {
        // The TextureView added in init is the only child allowed; any later child, including one
        // declared inside this layout in XML, throws.
        if (childCount != 0) throw RuntimeException("${javaClass.simpleName} accepts only a single child.")
        super.addView(child, index, params)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Runs only when the previous layout pass changed the bounds: the engine gets the new
        // container size and goes back to the minimum zoom without animation.
        if (waitUpdateTextureSize) {
            zoomEngine.setContainerSize(w.toFloat(), h.toFloat(), true)
            zoomEngine.zoomTo(getMinZoom(), false)
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Each bounds change takes two posted steps: first a fresh layout, then, in the pass
        // after, updateTextureSize with the settled width and height. A pass with neither
        // condition, such as the one caused by the texture's new layout params, reapplies the
        // transform, which depends on the texture's current size.
        when {
            changed -> post { requestLayout() } // Asynchronous change
            waitUpdateTextureSize -> post { updateTextureSize() } // Asynchronous change
            else -> updateTextureTransform()
        }
        waitUpdateTextureSize = changed
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // The engine sees every intercept first; the child side is asked only when the engine
        // declines and children are clickable.
        return zoomEngine.onInterceptTouchEvent(ev) || (clickableChildren && super.onInterceptTouchEvent(ev))
    }

    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        // Parsed as (ev != null && engine handles it) || (clickable && super handles it).
        return ev != null && zoomEngine.onTouchEvent(ev) || (clickableChildren && super.onTouchEvent(ev))
    }

    private fun initLayout(a: TypedArray) {
        val overScrollHorizontal = a.getBoolean(R.styleable.ZoomEngine_overScrollHorizontal, true)
        val overScrollVertical = a.getBoolean(R.styleable.ZoomEngine_overScrollVertical, true)
        val horizontalPanEnabled = a.getBoolean(R.styleable.ZoomEngine_horizontalPanEnabled, true)
        val verticalPanEnabled = a.getBoolean(R.styleable.ZoomEngine_verticalPanEnabled, true)
        val overPinchable = a.getBoolean(R.styleable.ZoomEngine_overPinchable, true)
        val zoomEnabled = a.getBoolean(R.styleable.ZoomEngine_zoomEnabled, true)
        val doubleTapZoomEnabled = a.getBoolean(R.styleable.ZoomEngine_doubleTapZoomEnabled, true)
        val hasClickableChildren = a.getBoolean(R.styleable.ZoomEngine_hasClickableChildren, true)
        val minZoom = a.getFloat(R.styleable.ZoomEngine_minZoom, 1f)
        val maxZoom = a.getFloat(R.styleable.ZoomEngine_maxZoom, 5f)
        val minZoomType = a.getInteger(R.styleable.ZoomEngine_minZoomType, 0)
        val maxZoomType = a.getInteger(R.styleable.ZoomEngine_maxZoomType, 0)
        val transformation = a.getInteger(R.styleable.ZoomEngine_transformation, 0)

        val gravity = a.getInt(R.styleable.ZoomEngine_transformationGravity, Gravity.CENTER)
        // The engine must exist before the setters below, which all dereference it.
        zoomEngine = ZoomEngine(context, this, this)
        setTransformation(transformation, gravity)
        setOverScrollHorizontal(overScrollHorizontal)
        setOverScrollVertical(overScrollVertical)
        setHorizontalPanEnabled(horizontalPanEnabled)
        setVerticalPanEnabled(verticalPanEnabled)
        setOverPinchable(overPinchable)
        setZoomEnabled(zoomEnabled)
        setDoubleTapZoomEnabled(doubleTapZoomEnabled)
        // Limits are applied only above -1, so an attribute of -1 or less keeps the engine's own
        // limit; the defaults 1 and 5 always pass.
        if (minZoom > -1) {
            setMinZoom(minZoom, minZoomType)
        }
        if (maxZoom > -1) {
            setMaxZoom(maxZoom, maxZoomType)
        }
        // During construction width and height are zero, so this only stores the flag.
        setHasClickableChildren(hasClickableChildren)
    }

    private fun initTexture(context: Context) {
        textureView = TextureView(context).apply {
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        }
        addView(textureView)
    }

    /**
     * Fits the texture inside the view at aspectRatio, leaving a band on one side. Example: a
     * 1000x500 view (ratio 2) and ratio 16/9 ≈ 1.778 give diff ≈ -0.111, so width becomes 500 ×
     * 1.778 = 888 and the texture is 888x500; ratio 4 gives diff 1, so height becomes 250.
     */
    private fun updateTextureSize() {
        var aspectRatio = this.aspectRatio
        // A quarter turn shows the picture sideways, so the box is sized for the inverse ratio:
        // 16/9 becomes 0.5625, giving 281x500 in the 1000x500 view.
        if (aspectRatio > 0 && rotateMode.isOrthogonal) {
            aspectRatio = 1 / aspectRatio
        }
        var w = width
        var h = height
        // view aspect ratio
        val vratio = w / h.toFloat()
        val diff = (aspectRatio / vratio - 1)
        // Within 1% of the view's ratio the texture simply fills the view.
        if (aspectRatio > 0 && abs(diff) >= 0.01) {
            if (diff > 0) {
                h = (w / aspectRatio).toInt()
            } else {
                w = (h * aspectRatio).toInt()
            }
        }
        textureView.apply {
            val lp = layoutParams
            lp.width = w
            lp.height = h
            layoutParams = lp
        }
        childRect.set(0f, 0f, w.toFloat(), h.toFloat())
        zoomEngine.setContentSize(childRect)
        // Every re-size resets the zoom to the minimum without animation.
        zoomEngine.zoomTo(getMinZoom(), false)
    }

    /**
     * Builds the texture matrix around the texture's centre: flip first, then, for quarter turns,
     * a stretch that undoes the swapped sides, then the rotation.
     */
    private fun updateTextureTransform() {
        val mtx = Matrix()
        // center
        val centerX = textureView.width / 2f
        val centerY = textureView.height / 2f
        // flip
        mtx.setScale(flipMode.scaleX, flipMode.scaleY, centerX, centerY)
        if (rotateMode.isOrthogonal) {
            // fill the texture view
            var aspectRatio = aspectRatio
            if (!(aspectRatio > 0)) {
                aspectRatio = centerY / centerX
            }
            // Example: a 281x500 texture for a 16/9 picture; scaling x by 1.778 and y by 0.5625
            // gives 500x281, which the 90 degree turn brings back to 281x500. With no ratio set,
            // the texture's own height over width is used, so the rotated picture still fills it.
            mtx.postScale(aspectRatio, 1 / aspectRatio, centerX, centerY)
        }
        // rotate
        mtx.postRotate(-rotateMode.degrees, centerX, centerY)
        textureView.setTransform(mtx)
        textureView.invalidate()
    }

    private fun updateTransform() {
        // Clickable mode moves the child itself, so touch positions map onto the zoomed content;
        // pivot 0 matches the matrix, which scales about the top-left corner before translating.
        if (clickableChildren) {
            if (childCount > 0) {
                transformMatrix.getValues(matrixValues)
                getChildAt(0).apply {
                    pivotX = 0f
                    pivotY = 0f
                    scaleX = matrixValues[Matrix.MSCALE_X]
                    scaleY = matrixValues[Matrix.MSCALE_Y]
                    translationX = matrixValues[Matrix.MTRANS_X]
                    translationY = matrixValues[Matrix.MTRANS_Y]
                }
            }
        } else {
            // Only a redraw is needed here; drawChild applies transformMatrix.
            invalidate()
        }
    }

    override fun onUpdate(helper: ZoomEngine, matrix: Matrix) {
        transformMatrix.set(matrix)
        updateTransform()
        // Shows the scroll bars, whose sizes come from the compute overrides below.
        awakenScrollBars()
    }

    override fun onIdle(engine: ZoomEngine) = Unit

    /*
     * Scrolling
     */
    override fun computeHorizontalScrollOffset(): Int = (-1 * zoomEngine.panX * zoomEngine.realZoom).toInt()

    /**
     * Offset is -panX × realZoom and range is content width × realZoom; e.g. panX -100 at realZoom
     * 2 gives offset 200 of a 1776 range for an 888-wide texture. The vertical pair works the same
     * way.
     */
    override fun computeHorizontalScrollRange(): Int = (childRect.width() * zoomEngine.realZoom).toInt()

    override fun computeVerticalScrollOffset(): Int = (-1 * zoomEngine.panY * zoomEngine.realZoom).toInt()

    override fun computeVerticalScrollRange(): Int = (childRect.height() * zoomEngine.realZoom).toInt()

    override fun drawChild(canvas: Canvas, child: View, drawingTime: Long): Boolean {
        // Without clickable children the canvas matrix is replaced by the zoom matrix for this
        // child only and restored by save count afterwards, so later drawing does not inherit it.
        return if (!clickableChildren) {
            val saveCount = canvas.save()
            canvas.setMatrix(transformMatrix)
            val more = super.drawChild(canvas, child, drawingTime)
            canvas.restoreToCount(saveCount)
            more
        } else {
            super.drawChild(canvas, child, drawingTime)
        }
    }

    fun getMaxZoom(): Float = zoomEngine.getMaxZoom()

    fun getMinZoom(): Float = zoomEngine.getMinZoom()

    fun setOverScrollHorizontal(overScroll: Boolean) {
        zoomEngine.setOverScrollHorizontal(overScroll)
    }

    fun setOverScrollVertical(overScroll: Boolean) {
        zoomEngine.setOverScrollVertical(overScroll)
    }

    fun setHorizontalPanEnabled(enabled: Boolean) {
        zoomEngine.setHorizontalPanEnabled(enabled)
    }

    fun setVerticalPanEnabled(enabled: Boolean) {
        zoomEngine.setVerticalPanEnabled(enabled)
    }

    fun setOverPinchable(overPinchable: Boolean) {
        zoomEngine.setOverPinchable(overPinchable)
    }

    fun setZoomEnabled(enabled: Boolean) {
        zoomEngine.setZoomEnabled(enabled)
    }

    /** The served ZoomEngine (1.9) has no double-tap zoom, so there is nothing to switch. */
    fun setDoubleTapZoomEnabled(enabled: Boolean) = Unit

    fun setTransformation(transformation: Int, gravity: Int) {
        zoomEngine.setTransformation(transformation, gravity)
    }

    /**
     * This and the following movement calls go straight to the engine, whose changes come back
     * through onUpdate.
     */
    fun moveTo(zoom: Float, x: Float, y: Float, animate: Boolean) {
        zoomEngine.moveTo(zoom, x, y, animate)
    }

    fun panTo(x: Float, y: Float, animate: Boolean) {
        zoomEngine.panTo(x, y, animate)
    }

    fun panBy(dx: Float, dy: Float, animate: Boolean) {
        zoomEngine.panBy(dx, dy, animate)
    }

    fun zoomTo(zoom: Float, animate: Boolean) {
        zoomEngine.zoomTo(zoom, animate)
    }

    fun zoomBy(zoomFactor: Float, animate: Boolean) {
        zoomEngine.zoomBy(zoomFactor, animate)
    }

    fun zoomIn() {
        zoomEngine.zoomIn()
    }

    fun zoomOut() {
        zoomEngine.zoomOut()
    }

    fun realZoomTo(realZoom: Float, animate: Boolean) {
        zoomEngine.realZoomTo(realZoom, animate)
    }

    fun setMaxZoom(maxZoom: Float, type: Int) {
        zoomEngine.setMaxZoom(maxZoom, type)
    }

    fun setMinZoom(minZoom: Float, type: Int) {
        zoomEngine.setMinZoom(minZoom, type)
    }

    fun getZoom(): Float = zoomEngine.zoom

    fun getRealZoom(): Float = zoomEngine.realZoom

    fun getPanX(): Float = zoomEngine.panX

    fun getPanY(): Float = zoomEngine.panY

    /** At (or below) the minimum zoom, measured the way the minimum was given. */
    fun isZoomedOut(): Boolean = (if (zoomEngine.getMinZoomType() == ZoomApi.TYPE_REAL_ZOOM) zoomEngine.realZoom
        else zoomEngine.zoom) <= zoomEngine.getMinZoom() + 0.001f

    private fun setHasClickableChildren(hasClickableChildren: Boolean) {
        // Leaving clickable mode sets the child's scale from flipMode and clears its translation,
        // since drawChild applies the zoom from then on.
        if (clickableChildren && !hasClickableChildren && childCount > 0) {
            getChildAt(0).apply {
                scaleX = flipMode.scaleX
                scaleY = flipMode.scaleY
                translationX = 0f
                translationY = 0f
            }
        }
        clickableChildren = hasClickableChildren
        // Before the first layout there is nothing to refresh.
        if (width > 0 && height > 0) {
            if (clickableChildren) {
                // refresh
                onUpdate(zoomEngine, transformMatrix)
            } else {
                invalidate() //to call drawChild(Canvas, View, long)
            }
        }
    }

    /**
     * Scale factors applied about the texture centre; -1 mirrors along that axis, so VERTICAL
     * turns the picture upside down.
     */
    enum class FlipMode(val scaleX: Float, val scaleY: Float) {
        NONE(1f, 1f),
        VERTICAL(1f, -1f),
        HORIZONTAL(-1f, 1f);
    }

    enum class RotateMode {
        NONE,
        ROTATE_90,
        ROTATE_180,
        ROTATE_270;

        /**
         * Follows declaration order: NONE 0, ROTATE_90 90, ROTATE_180 180, ROTATE_270 270.
         */
        val degrees = ordinal * 90f
        /**
         * True for ROTATE_90 and ROTATE_270, the turns that swap width and height.
         */
        val isOrthogonal = ordinal % 2 != 0
    }
}
