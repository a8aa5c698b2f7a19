/*
 * Reads the recorded file's width, height and duration, then runs an EpEditor command that crops a
 * vertically centred square into the service's clip path. The result reaches the emitter from the
 * editor's callbacks: the clip path is emitted once and the stream completes, or it errors on
 * failure. service.mOutFile and service.mClipVideoPath must be set before subscribing.
 */
package com.solvera.anymoji.keyboard

import VideoHandle.EpEditor
import VideoHandle.OnEditorListener

import android.media.MediaMetadataRetriever

import com.orhanobut.logger.Logger

import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe

/**
 * Crops the recorded video to a square and emits the path of the cropped file.
 */
class ClipVideoSubscriber (private val service: KeyboardAnymojiService) : ObservableOnSubscribe<String> {
    override fun subscribe(it: ObservableEmitter<String>) {
        val mediaMetadataRetriever = MediaMetadataRetriever()
        mediaMetadataRetriever.setDataSource(service.mOutFile.absolutePath)
        // A missing metadata value makes parseInt throw, and Observable.create routes that
        // exception to onError.
        val videoWidth = Integer.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH))
        val videoHeight = Integer.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT))
        val duration = java.lang.Long.parseLong(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
        mediaMetadataRetriever.release()
        // Vertical offset that centres the square: for 720x1280, y = (1280 - 720) / 2 = 280, which
        // keeps rows 280 to 999.
        val y = (videoHeight - videoWidth) / 2
        // crop takes width:height:x:y, with the side set to the video width; -y overwrites an
        // existing output file.
        EpEditor.execCmd("-y -i ${service.mOutFile.absolutePath} -vf crop=${videoWidth}:${videoWidth}:0:${y} ${service.mClipVideoPath}", duration,object : OnEditorListener {
            override fun onSuccess() {
                Logger.d("裁剪视频成功")
                Logger.d("裁剪后的视频路径为${service.mClipVideoPath}")
                // mClipVideoPath must be non-null here, or the !! throws inside the callback.
                it.onNext(service.mClipVideoPath!!)
                it.onComplete()
            }

            override fun onFailure() {
                // The error carries no detail from the editor.
                it.onError(IllegalArgumentException())
                Logger.d("裁剪视频失败")
            }

            override fun onProgress(progress: Float) {
            }
        })
    }
}
