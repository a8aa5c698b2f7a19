/*
 * Starts the app under Robolectric in the order a device would give it. A fixed ANDROID_ID and a
 * started FirebaseApp both exist before the app's own start runs. Fresco is then started a second
 * time on a pipeline that needs no native code.
 */
package com.solvera.anymoji

import android.provider.Settings
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.core.ImagePipelineConfig
import com.facebook.imagepipeline.core.MemoryChunkType
import com.facebook.imagepipeline.core.ImageTranscoderType
import com.google.firebase.FirebaseApp
import com.solvera.anymoji.app.AnymojiApplication

/**
 * The manifest's application as Robolectric hosts it. On a device, FirebaseInitProvider starts FirebaseApp before
 * Application.onCreate; Robolectric installs the manifest's providers only after onCreate (robolectric#8461), so
 * this does the provider's work first, then the app starts unchanged. A device also has an ANDROID_ID, which
 * Robolectric leaves empty; the app sends it as its "did" header. Fresco's native image library, which a device has,
 * can't load here: once the app has started Fresco, it is started again on Java memory and the Java transcoder.
 */
class TestAnymojiApplication : AnymojiApplication() {
    override fun onCreate() {
        // Written before super.onCreate, so anything the app starts there finds a non-empty id
        // already stored.
        Settings.Secure.putString(contentResolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
        FirebaseApp.initializeApp(this)
        super.onCreate()
        // This has to come after super.onCreate: this configuration replaces the one the app
        // installed, instead of being replaced by it.
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this).setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
            .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER).build())
    }
}
