package com.solvera.anymoji.main

import android.Manifest
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.faceunity.FURenderer
import com.faceunity.entity.Effect
import com.solvera.anymoji.R
import com.solvera.anymoji.StubServer
import com.solvera.anymoji.animoji.AnimojiDoubleFragment
import com.solvera.anymoji.app.ObjectBox
import com.solvera.anymoji.entity.AnimojiCategoryEntity
import com.solvera.anymoji.entity.AnimojiEntity
import com.solvera.anymoji.entity.AnimojiEntity_
import com.solvera.anymoji.launch.LaunchActivity
import com.solvera.anymoji.main.dialog.AnymojiOpenLinkDialog
import com.solvera.anymoji.record.ResultActivity
import com.solvera.anymoji.record.SquareVideoActivity
import com.solvera.anymoji.subscription.SubscriptionActivity
import com.solvera.anymoji.utils.Constants
import com.solvera.anymoji.utils.KeyValueUtil
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class MainActivityTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val did = "mainkbd-" + System.nanoTime()

    private fun idle(ms: Long = 1000, until: () -> Boolean = { false }): Boolean {
        repeat((ms / 50).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (until()) return true
            Thread.sleep(10)
        }
        return until()
    }

    /** As a user arrives: the launcher copied the bundles, then an Intent opens the main screen (permissions granted). */
    private fun start(before: () -> Unit = {}): MainActivity {
        StubServer.start()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, did)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        Robolectric.buildActivity(LaunchActivity::class.java).setup()
        idle(5000) { KeyValueUtil.getBoolean("is_data_copied") }
        while (shadowOf(app).nextStartedActivity != null) Unit
        before()
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup().get()
        idle(1000)
        return main
    }

    private fun next(cls: Class<*>): Intent? {
        var found: Intent? = null
        idle(5000) {
            generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.component?.className == cls.name }
                ?.also { found = it } != null
        }
        return found
    }

    private fun field(r: Any, name: String): Any? = FURenderer::class.java.getDeclaredField(name).run { isAccessible = true; get(r) }

    private fun touch(v: View, action: Int) = v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 10f, 10f, 0))

    private fun click(v: View) { idle(600); v.performClick(); idle(300) }

    private fun avatar(name: String, lockType: Int): AnimojiEntity {
        val cat = ObjectBox.boxStore.boxFor(AnimojiCategoryEntity::class.java)
        if (cat.all.none { it.categoryName == "Avatar" }) cat.put(AnimojiCategoryEntity(0, "avatar-cat", "Avatar"))
        val catId = cat.all.first { it.categoryName == "Avatar" }.categoryId
        val bundle = File(app.filesDir, "$name.bundle").apply { writeText("bundle") }
        val icon = "file://" + Constants.bundlePath + "default/facemoji_cow_Animoji.png"
        return AnimojiEntity(0, name, catId, icon, null, bundle.path, null, lockType, sort = 0, multiFace = false)
            .also { ObjectBox.boxStore.boxFor(AnimojiEntity::class.java).put(it) }
    }

    private fun shot(v: View, name: String) {
        val b = Bitmap.createBitmap(v.width.coerceAtLeast(1), v.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        v.draw(Canvas(b))
        File("screens").mkdirs()
        File("screens/$name.png").outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private fun single(main: MainActivity) =
        main.supportFragmentManager.findFragmentById(R.id.main_single_container) as com.solvera.anymoji.animoji.AnimojiSingleFragment

    @Test
    fun screenLiftsCoverThenPhotoRecordAvatarAndGiftWork() {
        val main = start()
        idle(3000) { main.findViewById<View>(R.id.main_cover_view).visibility == View.GONE }
        shot(main.window.decorView, "main")
        assertEquals(View.GONE, main.findViewById<View>(R.id.main_cover_view).visibility)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.main_single_container).visibility)

        // Fresco cannot decode thumbnails here (no native imagepipeline), so the binder's click target is called
        single(main).onAnimojiClick(avatar("mk_downloaded", 0))
        idle(2000) { (field(main.mFURenderer, "mEffect") as Effect).bundleName() == "mk_downloaded" }
        assertEquals("mk_downloaded", (field(main.mFURenderer, "mEffect") as Effect).bundleName())

        val btn = main.findViewById<View>(R.id.fu_base_take_pic)
        touch(btn, MotionEvent.ACTION_DOWN); touch(btn, MotionEvent.ACTION_UP)
        main.onDrawFrame(null, 0, 1280, 720, FloatArray(16), 0) // the next camera frame on the GL thread
        val photo = File(next(ResultActivity::class.java)!!.getStringExtra("com.boo.supercam.main.VIDEO_PATH")!!)
        assertEquals(listOf(0xFF, 0xD8), photo.readBytes().take(2).map { it.toInt() and 0xFF })

        touch(btn, MotionEvent.ACTION_DOWN); idle(400); Thread.sleep(1100); touch(btn, MotionEvent.ACTION_UP)
        val video = next(SquareVideoActivity::class.java)!!.getStringExtra("com.boo.supercam.main.VIDEO_PATH")
        assertEquals(File(main.getExternalFilesDir("capture"), "video.mp4").path, video)

        repeat(2) { StubServer.get("l/$did") }
        click(main.findViewById(R.id.image_gift))
        val dialog = main.fragmentManager.findFragmentByTag("OK") as AnymojiOpenLinkDialog
        assertEquals("2/5", dialog.view.findViewById<TextView>(R.id.text_count).text.toString())
    }
}
