/*
 * Walks through the app as a launch would. It starts the stub server, builds the launcher
 * activity, runs the main looper for a while, saves a PNG of the window, and then follows the next
 * activity that screen started in the same package. Runtime permissions are granted first only
 * when start.grant is true. The loop ends when no such activity was started or after eight
 * screens, which also stops two screens that open each other from looping forever.
 */
package com.solvera.anymoji

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import androidx.test.core.app.ApplicationProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The README's start: Robolectric creates the Application and the launcher activity from the manifest, as Android
 * does, then follows each screen that the app opens. Every screen reached is printed and saved as a PNG in
 * app/target/screens. -Dstart.grant=true grants the runtime permissions first, as a user who allows them.
 * Not part of the test run (surefire picks it only when named with -Dtest=StartApp).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        StubServer.start()
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Prints the superclass of the Application's class.
        println("Application started: ${app.javaClass.superclass.name}")
        if (System.getProperty("start.grant") == "true") {
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        }
        val out = File("screens").apply { mkdirs() }
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var screen = 0
        while (intent != null && screen < 8) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            // setup() runs the activity through create, start and resume and makes it visible, so
            // its window has a size to draw.
            val activity = Robolectric.buildActivity(type, intent).setup().get()
            // 40 steps of 100 ms fake time, each with a 25 ms real sleep, give 4 s of looper time
            // for posted and background work.
            repeat(40) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                Thread.sleep(25)
            }
            screen++
            val png = File(out, "%02d-%s.png".format(screen, type.simpleName))
            save(activity.window.decorView, png)
            println("Screen $screen: ${type.name} -> ${png.absolutePath}")
            // Started intents for other packages are skipped; if none in the queue belongs to the
            // app, the walk ends.
            intent = generateSequence { shadowOf(app).nextStartedActivity }
                .firstOrNull { it.component?.packageName == app.packageName }
        }
    }

    /** Draws twice, as a device's frames do: images (Fresco) fade in from their first draw. */
    private fun save(view: View, file: File) {
        // createBitmap rejects a zero width or height, so a window that was never laid out still
        // gives a 1 x 1 image.
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        view.draw(Canvas(bitmap))
        // PNG is lossless, so the quality 100 is ignored.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
