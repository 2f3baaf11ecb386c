// Stands in for starting the app on a device: the start command
//   mvn -q test -Dtest=StartApp -Dmedia=/some/folder
// sets up the device (Device.setUp, with the media files of -Dmedia), launches MainActivity under
// Robolectric and writes the drawn screen to target/screen.png. Its name matches none of surefire's
// default test patterns, so a plain `mvn test` skips it.
package device

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.ixralio.mp3merger.videocutter.videomerger.component.activity.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(sdk = [35])
class StartApp {

    @Test
    fun start() {
        Device.setUp(System.getProperty("media")?.let(::File))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val screen = File("target/screen.png").absoluteFile
        screen.parentFile!!.mkdirs()
        FileOutputStream(screen).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: ${screen.path}")
    }
}
