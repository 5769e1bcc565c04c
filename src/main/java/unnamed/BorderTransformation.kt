/*
 * Glide bitmap transformation that center-crops the image to the output size and paints it through
 * a bitmap shader as a rounded rectangle. It can also stroke a border along the same outline.
 * transform computes the inset rectangle in pixels and calls drawShape once for the fill and, if
 * there is a border, once more for the stroke. key() folds every setting plus the screen density
 * into one string, which serves as the disk cache key and as the basis of equals and hashCode. Two
 * instances with the same settings therefore share cached results.
 */
package unnamed

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import androidx.annotation.ColorInt
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.bumptech.glide.load.resource.bitmap.TransformationUtils
import java.security.MessageDigest

/**
 * Flag image with rounded corners and a coloured border. Sizes are in dp: corner [radius], [margin]
 * around the image and border [borderWidth]; [corners] is a mask of the rounded corners (1 top
 * left, 2 top right, 4 bottom left, 8 bottom right; 15 = all).
 */
class BorderTransformation(
    context: Context,
    private val radius: Int,
    private val margin: Int,
    private val borderWidth: Int,
    @ColorInt private val borderColor: Int,
    private val corners: Int
) : BitmapTransformation() {

    /**
     * Density is part of the key because the same dp sizes give different pixel sizes on different
     * screens.
     */
    private val density = context.resources.displayMetrics.density

    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        val source = TransformationUtils.centerCrop(pool, toTransform, outWidth, outHeight)
        val result = pool.get(outWidth, outHeight, Bitmap.Config.ARGB_8888)
        result.setHasAlpha(true)
        val canvas = Canvas(result)
        val r = radius * density
        val border = borderWidth * density
        // A stroke is centred on its path, so adding half the border width to the inset keeps the
        // whole border inside the bitmap. For example, margin 2 dp and border 2 dp at density 2
        // give an inset of 4 + 4/2 = 6 px.
        val inset = margin * density + border / 2
        val rect = RectF(inset, inset, outWidth - inset, outHeight - inset)

        val fill = Paint(Paint.ANTI_ALIAS_FLAG)
        fill.shader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        drawShape(canvas, rect, r, fill)
        // With a border width of zero the stroke is skipped, leaving only the rounded image.
        if (border > 0) {
            val stroke = Paint(Paint.ANTI_ALIAS_FLAG)
            stroke.style = Paint.Style.STROKE
            stroke.strokeWidth = border
            stroke.color = borderColor
            drawShape(canvas, rect, r, stroke)
        }
        // centerCrop may return the input itself. Only an intermediate bitmap made here goes back
        // to the pool, because the input belongs to Glide.
        if (source != toTransform) pool.put(source)
        return result
    }

    /** A rounded rectangle whose corners outside the [corners] mask are square. */
    private fun drawShape(canvas: Canvas, rect: RectF, r: Float, paint: Paint) {
        val radii = FloatArray(8)
        // addRoundRect reads radius pairs clockwise from top left (top-left, top-right,
        // bottom-right, bottom-left), so the mask bits are visited as 1, 2, 8, 4. For example,
        // corners = 5 sets slots 0 and 3, rounding the top-left and bottom-left corners.
        listOf(1, 2, 8, 4).forEachIndexed { i, bit ->
            if (corners and bit != 0) {
                radii[2 * i] = r
                radii[2 * i + 1] = r
            }
        }
        val path = Path()
        path.addRoundRect(rect, radii, Path.Direction.CW)
        canvas.drawPath(path, paint)
    }

    private fun key() = "unnamed.BorderTransformation($radius,$margin,$borderWidth,$borderColor,$corners,$density)"

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update(key().toByteArray(CHARSET))
    }

    override fun equals(other: Any?) = other is BorderTransformation && other.key() == key()

    override fun hashCode() = key().hashCode()
}
