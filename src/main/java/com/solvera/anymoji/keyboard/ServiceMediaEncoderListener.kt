/*
 * Handles encoder lifecycle callbacks for the keyboard service's recording. When the video encoder
 * is prepared, it gets the GL thread's EGL context and is stored on the service. A watermark
 * texture is created for users who haven't subscribed, and for subscribers flagged to have one.
 * When any encoder stops, the service's encoder is cleared; for the video encoder, the main
 * handler resets the button and shows the record result.
 */
package com.solvera.anymoji.keyboard

import android.opengl.EGL14

import com.faceunity.encoder.MediaAudioEncoder
import com.faceunity.encoder.MediaEncoder
import com.faceunity.encoder.MediaVideoEncoder
import com.solvera.anymoji.utils.KeyValueUtil
import com.orhanobut.logger.Logger

class ServiceMediaEncoderListener (private val service: KeyboardAnymojiService) : MediaEncoder.MediaEncoderListener {

    override fun onPrepared(encoder: MediaEncoder?) {
        if (encoder is MediaVideoEncoder) {
            // queueEvent runs on the GL thread, so eglGetCurrentContext returns the renderer's
            // context for the encoder to share.
            service.mKeyboardGLSurfaceView.queueEvent {
                encoder.setEglContext(EGL14.eglGetCurrentContext())
                service.mVideoEncoder = encoder
                if (!KeyValueUtil.getBoolean("has_subscribed")) {
                    service.mKeyboardCameraRenderer.createWatermarkTexture()
                } else {
                    if (KeyValueUtil.isHasWaterMark("has_watermark")) {
                        service.mKeyboardCameraRenderer.createWatermarkTexture()
                    }
                }
            }
            // Resets the record button's seconds on the main thread.
            service.mHandler.post { service.mKeyboardRecordBtn.setSecond(0) }
        }
    }

    override fun onStopped(encoder: MediaEncoder?) {
        // Runs for audio and video encoders alike, on the callback's thread.
        service.mVideoEncoder = null
        service.mHandler.post {
            if (encoder is MediaVideoEncoder) {
                Logger.d("encoder = MediaVideoEncoder")
                service.mKeyboardRecordBtn.setSecond(0)
                service.showRecordResultView()
            }
            if (encoder is MediaAudioEncoder) {
                Logger.d("encoder = MediaAudioEncoder")
            }
            Logger.d("stop encoder success")
            Logger.d("video path=${service.mOutFile.absolutePath}")
        }
    }
}
