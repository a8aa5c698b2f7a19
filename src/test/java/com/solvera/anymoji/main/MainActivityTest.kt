/*
 * End-to-end Robolectric tests of MainActivity. start runs LaunchActivity until the bundles are
 * copied, drains what it started, then builds MainActivity with permissions granted and records
 * its controller so close can tear it down. Tests drive the screen with taps, synthetic touches,
 * EventBus EffectChangedEvents and direct calls on the avatar fragment. They check results by
 * reading private renderer fields reflectively, by waiting for started intents with next, and
 * through stored KeyValueUtil values. idle steps the main looper in 50 ms slices with short real
 * sleeps, so background work can finish between checks.
 */
package com.solvera.anymoji.main

import android.Manifest
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.Camera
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
import com.solvera.anymoji.renderer.CameraRenderer
import com.solvera.anymoji.subscription.SubscriptionActivity
import com.solvera.anymoji.ui.RecordBtn
import com.solvera.anymoji.utils.Constants
import com.solvera.anymoji.utils.FastClickUtil
import com.solvera.anymoji.utils.KeyValueUtil
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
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
    /**
     * A unique ANDROID_ID per run, which is also the key in StubServer's link path l/$did, so link
     * counts from other tests do not mix in.
     */
    private val did = "mainkbd-" + System.nanoTime()

    /**
     * One JVM runs every test of this class, and Robolectric gives each test a new application, new prefs and a
     * clock that starts again at 100 ms; a device process has one of each. So the app's statics that outlive a test
     * are set back: KeyValueUtil's prefs point at this test's application, FastClickUtil forgets the last tap
     * (a later tap time would drop every tap until the new clock passes it).
     */
    @org.junit.Before
    fun resetStatics() {
        // Writes a private static field. The null receiver works only because both fields are
        // static.
        fun set(cls: Class<*>, name: String, value: Any) = cls.getDeclaredField(name).run { isAccessible = true; set(null, value) }
        set(KeyValueUtil::class.java, "sharedPreferences", app.getSharedPreferences("anymoji", android.content.Context.MODE_PRIVATE))
        set(FastClickUtil::class.java, "lastClickTime", 0L)
    }

    /**
     * Advances the looper 50 ms at a time for up to ms and returns true as soon as until holds; ms
     * 1000 gives 20 steps. Below 50 ms no step runs and until is checked once. The 10 ms real
     * sleep lets other threads progress, since the looper clock moves without real time passing.
     */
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
        // Set before the launcher runs, so every screen reads the same device id.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, did)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        // The launcher runs first so that its bundle copy is done before MainActivity needs the
        // effects.
        Robolectric.buildActivity(LaunchActivity::class.java).setup()
        // Waits up to 5 s for the copy, which is marked done by is_data_copied.
        idle(5000) { KeyValueUtil.getBoolean("is_data_copied") }
        // Discards what the launcher started, so next and nextStartedActivity later see only
        // MainActivity's intents.
        while (shadowOf(app).nextStartedActivity != null) Unit
        // before lets a test change stored state after the copy but before MainActivity is
        // created.
        before()
        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup()
        // Recorded so close can end this screen after the test.
        opened += controller
        val main = controller.get()
        idle(1000)
        return main
    }

    private val opened = mutableListOf<org.robolectric.android.controller.ActivityController<MainActivity>>()

    /** Ends the screen as Android would, so its GL thread stops before the next test. */
    @org.junit.After
    fun close() = opened.forEach { it.pause().stop().destroy() }

    /**
     * Waits up to 5 s for a started intent whose component is cls and returns null if none comes.
     * Started intents of other classes are consumed on the way and cannot be found later.
     */
    private fun next(cls: Class<*>): Intent? {
        var found: Intent? = null
        idle(5000) {
            generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.component?.className == cls.name }
                ?.also { found = it } != null
        }
        return found
    }

    /**
     * Reads a private FURenderer field by name from renderer r. It is used here for mEffect,
     * mEffects, mMode and mBackgroundEffect.
     */
    private fun field(r: Any, name: String): Any? = FURenderer::class.java.getDeclaredField(name).run { isAccessible = true; get(r) }

    /**
     * Sends a single-pointer touch at (10, 10) in the view's coordinates, with downTime 0.
     */
    private fun touch(v: View, action: Int) = v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 10f, 10f, 0))

    /**
     * Waits 600 ms before the tap so FastClickUtil's interval from any earlier tap has passed,
     * then 300 ms for the tap's effects.
     */
    private fun click(v: View) { idle(600); v.performClick(); idle(300) }

    /**
     * Stores an avatar under the Avatar category in ObjectBox, creating the category on first use.
     * The bundle is a small file written to filesDir and the icon is a copied default thumbnail,
     * so lockType is what sets its behaviour.
     */
    private fun avatar(name: String, lockType: Int): AnimojiEntity {
        val cat = ObjectBox.boxStore.boxFor(AnimojiCategoryEntity::class.java)
        // Looked up by name, so repeated calls in one test share one category.
        if (cat.all.none { it.categoryName == "Avatar" }) cat.put(AnimojiCategoryEntity(0, "avatar-cat", "Avatar"))
        val catId = cat.all.first { it.categoryName == "Avatar" }.categoryId
        val bundle = File(app.filesDir, "$name.bundle").apply { writeText("bundle") }
        val icon = "file://" + Constants.bundlePath + "default/facemoji_cow_Animoji.png"
        return AnimojiEntity(0, name, catId, icon, null, bundle.path, null, lockType, sort = 0, multiFace = false)
            .also { ObjectBox.boxStore.boxFor(AnimojiEntity::class.java).put(it) }
    }

    private fun shot(v: View, name: String) {
        // coerceAtLeast(1) keeps createBitmap from rejecting a view that has zero width or height.
        val b = Bitmap.createBitmap(v.width.coerceAtLeast(1), v.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        v.draw(Canvas(b))
        // The PNG goes under a screens folder relative to the working directory.
        File("screens").mkdirs()
        File("screens/$name.png").outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private fun single(main: MainActivity) =
        main.supportFragmentManager.findFragmentById(R.id.main_single_container) as com.solvera.anymoji.animoji.AnimojiSingleFragment

    @Test
    fun screenLiftsCoverThenPhotoRecordAvatarAndGiftWork() {
        val main = start()
        // Waits up to 3 s for the cover to be lifted; the asserts below fail if it never is.
        idle(3000) { main.findViewById<View>(R.id.main_cover_view).visibility == View.GONE }
        shot(main.window.decorView, "main")
        assertEquals(View.GONE, main.findViewById<View>(R.id.main_cover_view).visibility)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.main_single_container).visibility)

        // Fresco cannot decode thumbnails here (no native imagepipeline), so the binder's click target is called
        single(main).onAnimojiClick(avatar("mk_downloaded", 0))
        // The effect does not change right away, so the test polls the renderer's mEffect until
        // the bundle name matches.
        idle(2000) { (field(main.mFURenderer, "mEffect") as Effect).bundleName() == "mk_downloaded" }
        assertEquals("mk_downloaded", (field(main.mFURenderer, "mEffect") as Effect).bundleName())

        val btn = main.findViewById<View>(R.id.fu_base_take_pic)
        // A quick down and up asks for a photo, not a recording.
        touch(btn, MotionEvent.ACTION_DOWN); touch(btn, MotionEvent.ACTION_UP)
        main.onDrawFrame(null, 0, 1280, 720, FloatArray(16), 0) // the next camera frame on the GL thread
        val photo = File(next(ResultActivity::class.java)!!.getStringExtra("com.boo.supercam.main.VIDEO_PATH")!!)
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the saved photo must be a JPEG.
        assertEquals(listOf(0xFF, 0xD8), photo.readBytes().take(2).map { it.toInt() and 0xFF })

        // a release within the first second: recording goes on, and the next press starts no second one
        touch(btn, MotionEvent.ACTION_DOWN); idle(400); touch(btn, MotionEvent.ACTION_UP); idle(100)
        // mIsRecording on the button and mMuxer on the screen are read reflectively, to see
        // whether a recording runs and which muxer it writes with.
        val recording = RecordBtn::class.java.getDeclaredField("mIsRecording").apply { isAccessible = true }
        val muxer = MainActivity::class.java.getDeclaredField("mMuxer").apply { isAccessible = true }
        val first = muxer.get(main)
        // After a 400 ms press the button still reports recording.
        assertTrue(recording.getBoolean(btn))
        // This press lasts over a second before release and ends the first recording. The muxer
        // must still be the first one, so no second recording has begun.
        touch(btn, MotionEvent.ACTION_DOWN); idle(400); Thread.sleep(1100); touch(btn, MotionEvent.ACTION_UP)
        assertSame(first, muxer.get(main))
        touch(btn, MotionEvent.ACTION_DOWN); idle(350) // pressed again while the encoders stop: no new recording on their file
        assertSame(first, muxer.get(main))
        val video = next(SquareVideoActivity::class.java)!!.getStringExtra("com.boo.supercam.main.VIDEO_PATH")
        // The clip is video.mp4 in the app's external capture folder and is passed to
        // SquareVideoActivity.
        assertEquals(File(main.getExternalFilesDir("capture"), "video.mp4").path, video)

        // Two hits on this device's link path make the gift dialog's counter read 2 of 5.
        repeat(2) { StubServer.get("l/$did") }
        click(main.findViewById(R.id.image_gift))
        // The gift dialog lives in the platform fragmentManager, not supportFragmentManager, under
        // tag OK.
        val dialog = main.fragmentManager.findFragmentByTag("OK") as AnymojiOpenLinkDialog
        assertEquals("2/5", dialog.view.findViewById<TextView>(R.id.text_count).text.toString())
    }

    @Test
    fun modeButtonsSwitchListsAndRendererMode() {
        val main = start()
        // Each mode button shows its own container and hides the previous one. Double mode also
        // switches the renderer to Mode.DOUBLE.
        click(main.findViewById(R.id.main_double_view))
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.main_double_container).visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.main_single_container).visibility)
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.main_double_container) is AnimojiDoubleFragment)
        assertEquals(FURenderer.Mode.DOUBLE, field(main.mFURenderer, "mMode"))
        click(main.findViewById(R.id.main_background_view))
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.main_background_container).visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.main_double_container).visibility)
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.main_background_container) is BackgroundDialogFragment)
        // Going back to single mode restores Mode.SINGLE with one face tracked.
        click(main.findViewById(R.id.main_single_view))
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.main_single_container).visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.main_background_container).visibility)
        assertEquals(FURenderer.Mode.SINGLE, field(main.mFURenderer, "mMode"))
        assertEquals(1, main.mFURenderer.mMaxFaces)
        // The follow-us view opens FollowUsDialogFragment, tagged with its class name.
        click(main.findViewById(R.id.follow_us_from_instagram_view))
        assertTrue(main.supportFragmentManager.findFragmentByTag("FollowUsDialogFragment") is FollowUsDialogFragment)
    }

    @Test
    fun tapOnPreviewFocusesTheCamera() {
        val main = start()
        // A shadow camera is placed in the renderer's private mCamera so the autofocus request can
        // be seen.
        val camera = Camera.open()
        CameraRenderer::class.java.getDeclaredField("mCamera").apply { isAccessible = true }.set(main.mCameraRenderer, camera)
        val preview = main.findViewById<View>(R.id.fu_base_gl_surface)
        val (x, y) = preview.width / 2f to preview.height / 4f // above the avatar list
        // Dispatched through the activity, so the tap passes through the screen's own touch
        // handling.
        main.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, y, 0))
        main.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0))
        idle(500)
        assertTrue(shadowOf(camera).hasRequestedAutoFocus())
    }

    @Test
    fun effectsRouteByBundleType() {
        val main = start()
        val r = main.mFURenderer
        val bg = Effect("mk_bg", 0, "x", 1, 8, 0)
        // Event type 3 sets the background effect, 2 switches to two faces with paired default
        // avatars, and 1 sets a single-face effect. The renderer fields below show each result.
        EventBus.getDefault().post(EffectChangedEvent(3, bg)); idle(100)
        assertEquals(bg, field(r, "mBackgroundEffect"))
        // facemoji_rate_us is not applied as an effect: it opens the rate dialog, and mEffect
        // keeps the default cow avatar.
        EventBus.getDefault().post(EffectChangedEvent(1, Effect("facemoji_rate_us", 0, "x", 1, 8, 0))); idle(100)
        assertNotNull(main.supportFragmentManager.findFragmentByTag("RateUsDialogFragment"))
        assertEquals("facemoji_cow_Animoji", (field(r, "mEffect") as Effect).bundleName())
        EventBus.getDefault().post(EffectChangedEvent(2, bg)); idle(100)
        assertEquals(2, r.mMaxFaces)
        // In double mode mEffects holds the two default avatars, not the posted effect.
        assertEquals(listOf("facemoji_cow_Animoji", "facemoji_hedgehog_Animoji"), (field(r, "mEffects") as List<*>).map { (it as Effect).bundleName() })
        EventBus.getDefault().post(EffectChangedEvent(1, bg)); idle(100)
        // Type 1 after double mode goes back to one face and applies the posted effect.
        assertEquals(1, r.mMaxFaces)
        assertEquals(bg, field(r, "mEffect"))
    }

    @Test
    fun lockedAvatarsGoToSubscriptionOrInviteAndTwoInvitesUnlock() {
        val main = start()
        // A lockType 4 avatar routes to subscription.
        single(main).onSubscribe(avatar("mk_paid", 4))
        assertNotNull(next(SubscriptionActivity::class.java))
        // A new name on each run, so the invite count stored under it starts at zero.
        val locked = avatar("mk_invite_" + System.nanoTime(), 1)
        val texts = listOf(R.string.s_resinvite_a, R.string.s_resinvite_b).map { main.getString(it) }
        texts.forEachIndexed { i, text ->
            if (i == 1) KeyValueUtil.put("resinvite_copywriting", "B")
            single(main).onInvite(locked); idle(300)
            val dialog = main.supportFragmentManager.findFragmentByTag("InviteDialogFragment") as InviteDialogFragment
            click(dialog.requireView().findViewById(R.id.invite_friend))
            val sms = shadowOf(main).nextStartedActivity
            assertEquals(Intent.ACTION_SENDTO, sms.action)
            assertEquals(text, sms.getStringExtra("sms_body"))
            // Each sent invite raises the count stored under the bundle name by one.
            assertEquals(i + 1, KeyValueUtil.getInt(locked.bundleName))
        }
        val stored = ObjectBox.boxStore.boxFor(AnimojiEntity::class.java).query().equal(AnimojiEntity_.bundleName, locked.bundleName).build().findFirst()!!
        // After two invites the stored entity is rewritten with lockType 6, the value that marks
        // it unlocked by invites.
        assertEquals(6, stored.lockType)
    }

    @Test
    fun countdownShowsHoursUnpaddedAndMinutesSecondsPadded() {
        val main = start()
        val time = main.findViewById<TextView>(R.id.text_time)
        assertEquals(View.VISIBLE, time.visibility)
        assertTrue(time.text.matches(Regex("23:59:5\\d"))) // a new user: one day less the seconds since the screen opened
        // (3*3600 + 5*60 + 7) * 1000 is 3 h 5 min 7 s. Hours print unpadded while minutes and
        // seconds take two digits, giving 3:05:07.
        main.initData((3 * 3600 + 5 * 60 + 7) * 1000L); shadowOf(Looper.getMainLooper()).idle()
        assertEquals("3:05:07", time.text.toString())
    }

    @Test
    fun fiveLinkOpeningsCompleteTheTask() {
        val main = start()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.image_gift).visibility)
        // Five link openings reach the task's count, so the gift tap shows the success dialog and
        // hides the gift icon.
        repeat(5) { StubServer.get("l/$did") }
        click(main.findViewById(R.id.image_gift))
        assertTrue(idle(5000) { main.fragmentManager.findFragmentByTag("OK") is com.solvera.anymoji.main.dialog.AnymojiSucessTaskDialog })
        assertEquals(View.GONE, main.findViewById<View>(R.id.image_gift).visibility)
        // Both the count and the success flag are persisted in KeyValueUtil.
        assertEquals(5, KeyValueUtil.getInt("anymoji_link_count"))
        assertEquals("sucess", KeyValueUtil.getString("anymoji_link_Sucess"))
    }
}
