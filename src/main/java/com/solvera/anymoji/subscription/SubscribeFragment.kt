/*
 * Plays one raw video resource in an endless loop on a pager page, and plays it only while the
 * page is the visible one and the fragment is resumed. The resource id is stored in the arguments
 * and read back through subscribe. onViewCreated builds and prepares the player. The visibility
 * hint, onPause and onResume then switch playWhenReady on and off, and onDestroyView releases the
 * player. mHasPlayer keeps the lateinit player from being touched before it is created or after it
 * is released.
 */
package com.solvera.anymoji.subscription

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.source.LoopingMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.RawResourceDataSource
import com.google.android.exoplayer2.util.Util
import com.solvera.anymoji.R

class SubscribeFragment() : Fragment() {

    // Kept in the arguments, which the framework hands back when it recreates the page itself.
    constructor(subscribe: com.solvera.anymoji.model.Subscribe) : this() {
        arguments = Bundle().apply { putInt("video_name", subscribe.videoName) }
    }

    /**
     * This is read from the arguments on every access, and requireArguments throws if the
     * no-argument constructor was used without arguments being set.
     */
    private val subscribe get() = com.solvera.anymoji.model.Subscribe(requireArguments().getInt("video_name"))
    private lateinit var mExoPlayer: ExoPlayer
    private var mIsVisibleToUser: Boolean = false
    /**
     * Stays true only from the moment the player is prepared until it is released, and every call
     * on mExoPlayer checks it first.
     */
    private var mHasPlayer: Boolean = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_subscribe, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mExoPlayer = ExoPlayerFactory.newSimpleInstance(activity!!)
        val playerView: PlayerView  = requireView().findViewById(R.id.subscribe_video_play_view)
        playerView.player = mExoPlayer
        val dataSpec: DataSpec = DataSpec(RawResourceDataSource.buildRawResourceUri(subscribe.videoName))
        val rawResourceDataSource = RawResourceDataSource(activity!!)
        // Opening the raw source resolves the resource URI, which the media source below is built
        // from; the source is closed once that URI has been read.
        rawResourceDataSource.open(dataSpec)
        val dataSourceFactory: DataSource.Factory = DefaultDataSourceFactory(activity!!, Util.getUserAgent(activity!!, "celebritycam"))
        val videoSource: MediaSource = ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(rawResourceDataSource.uri.toString()))
        rawResourceDataSource.close()
        // With no count given, the wrapped source repeats for as long as the player runs.
        val loopingSource = LoopingMediaSource(videoSource)
        mExoPlayer.prepare(loopingSource)
        mHasPlayer = true
    }

    /**
     * The pager can send the hint before the view exists. In that case only the flag is stored,
     * and onResume applies it after the player is made.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        mIsVisibleToUser = isVisibleToUser
        if (mHasPlayer) {
            mExoPlayer.setPlayWhenReady(mIsVisibleToUser)
        }
    }

    override fun onDestroyView() {
        // The flag is cleared first so that a later visibility hint does not call into a player
        // that has been released.
        mHasPlayer = false;
        mExoPlayer.release()
        super.onDestroyView()
    }

    override fun onPause() {
        if (mHasPlayer) {
            mExoPlayer.setPlayWhenReady(false)
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Resuming restarts playback only for the page that is visible, so pages kept alive off
        // screen stay silent.
        if (mIsVisibleToUser) {
            if (mHasPlayer) {
                mExoPlayer.setPlayWhenReady(true)
            }
        }
    }
}
