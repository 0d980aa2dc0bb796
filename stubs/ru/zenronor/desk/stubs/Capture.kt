/*
 * Stand-in for the device's screen capture, which Robolectric lacks: MediaProjectionManager hands
 * out a projection for RESULT_OK, the projection mirrors a screen painted in one solid colour into
 * a real virtual display, and the ImageReader's images get the pixel plane that Robolectric leaves
 * out. Listed in src/test/resources/robolectric.properties.
 */
package ru.zenronor.desk.stubs

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.Image
import android.media.projection.IMediaProjection
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Handler
import android.view.Surface
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowImageReader
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.nio.ByteBuffer
import kotlin.concurrent.thread

/** The colour of the captured screen (ARGB). */
const val SCREEN = 0xFF2E7D32.toInt()

@Implements(MediaProjectionManager::class)
class ShadowProjectionManager {
    @Implementation
    fun getMediaProjection(resultCode: Int, data: Intent): MediaProjection? =
        if (resultCode == Activity.RESULT_OK) MediaProjection(RuntimeEnvironment.getApplication(), null, null)
        else null
}

@Implements(MediaProjection::class)
class ShadowProjection {
    private var callback: MediaProjection.Callback? = null
    private var handler: Handler? = null
    @Volatile private var stopped = false

    @Implementation
    fun __constructor__(c: Context, impl: IMediaProjection?, dm: DisplayManager?) {}

    @Implementation
    fun registerCallback(cb: MediaProjection.Callback, h: Handler?) {
        callback = cb
        handler = h
    }

    /** As on Android 14: a callback must be registered first. Repaints the screen every 100 ms. */
    @Implementation
    fun createVirtualDisplay(name: String, w: Int, h: Int, dpi: Int, flags: Int, surface: Surface,
                             cb: VirtualDisplay.Callback?, ch: Handler?): VirtualDisplay {
        check(callback != null) { "register a callback before createVirtualDisplay" }
        val dm = RuntimeEnvironment.getApplication().getSystemService(DisplayManager::class.java)!!
        val vd = dm.createVirtualDisplay(name, w, h, dpi, surface, flags)
        thread(isDaemon = true) {
            while (!stopped) {
                val c = surface.lockCanvas(null)
                c.drawColor(SCREEN)
                surface.unlockCanvasAndPost(c)
                Thread.sleep(100)
            }
        }
        return vd
    }

    @Implementation
    fun stop() {
        if (stopped) return
        stopped = true
        val cb = callback ?: return
        handler?.post { cb.onStop() } ?: cb.onStop()
    }
}

/** An RGBA_8888 plane filled with [SCREEN], as the virtual display painted it. */
@Implements(className = "android.media.ImageReader\$SurfaceImage")
class ShadowCapturedImage : ShadowImageReader.ShadowSurfaceImage() {
    @RealObject
    lateinit var image: Image

    @Implementation
    @Suppress("UNCHECKED_CAST")
    fun getPlanes(): Array<Image.Plane> {
        val w = image.width
        val buf = ByteBuffer.allocate(w * image.height * 4)
        val rgba = byteArrayOf((SCREEN shr 16).toByte(), (SCREEN shr 8).toByte(), SCREEN.toByte(), (SCREEN ushr 24).toByte())
        while (buf.hasRemaining()) buf.put(rgba)
        buf.rewind()
        val plane = ReflectionHelpers.callConstructor(
            Class.forName("android.media.ImageReader\$SurfaceImage\$SurfacePlane") as Class<Image.Plane>,
            ClassParameter(image.javaClass, image), ClassParameter.from(Int::class.java, w * 4),
            ClassParameter.from(Int::class.java, 4), ClassParameter.from(ByteBuffer::class.java, buf))
        return arrayOf(plane)
    }
}
