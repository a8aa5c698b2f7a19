/*
 * Shows a full-width, transparent, title-less dialog with an ads row and a subscribe row for one
 * animoji bundle, identified by the bundle name stored in the fragment arguments. Tapping the
 * subscribe row closes the dialog and opens SubscriptionActivity. playAD runs a Vungle placement,
 * and when the ad ends, updateLocalAnimojiEntity writes the change for that bundle through
 * AnimojiRepository on a background thread.
 */
package com.solvera.anymoji.animoji

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.fragment.app.DialogFragment
import com.solvera.anymoji.R
import com.solvera.anymoji.main.repository.AnimojiRepository
import com.solvera.anymoji.subscription.SubscriptionActivity
import com.solvera.anymoji.utils.FastClickUtil
import com.orhanobut.logger.Logger
import com.vungle.warren.PlayAdCallback
import com.vungle.warren.Vungle
import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class AdvertiseDialogFragment() :
    DialogFragment() {

    // Kept in the arguments, so the dialog survives being recreated by the fragment manager.
    constructor(bundelName: String, position: Int) : this() {
        arguments = Bundle().apply { putString("bundelName", bundelName); putInt("position", position) }
    }

    /**
     * This is read again on every access. requireArguments throws if the fragment was built with
     * the no-argument constructor and never given arguments, and the !! throws if the key is
     * missing.
     */
    private val bundelName: String get() = requireArguments().getString("bundelName")!!


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // requestFeature is only allowed before the window's content is set, and the dialog sets
        // that content after this view is returned.
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE);
        val view = inflater.inflate(R.layout.fragment_advertise_layout, container, false)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<LinearLayoutCompat>(R.id.ads_layout).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {

            }
        })
        view.findViewById<LinearLayoutCompat>(R.id.subscribe_layout).setOnClickListener(object :View.OnClickListener{
            override  fun onClick(v: View?) {
                // A tap that FastClickUtil.isNotFastClick rejects does nothing. The dialog is
                // dismissed before the subscription screen is started.
                if (FastClickUtil.isNotFastClick()) {
                    dismiss()
                    startActivity(Intent(activity, SubscriptionActivity::class.java))
                }
            }
        })
    }

 private fun loadCacheAd(){

 }

    private fun loadAD(){

    }

    private fun playAD(placementId:String){
        Vungle.playAd(placementId, null,object :PlayAdCallback{
            // The entity is updated whatever the completed flag says, so an ad that ends early
            // still counts.
            override fun onAdEnd(id: String?, completed: Boolean, isNative: Boolean) {
                Logger.d("广告播放完毕")
                updateLocalAnimojiEntity()

            }

            override fun onAdStart(id: String?) {
                Logger.d("广告开始播放")
                loadCacheAd()
            }

            override fun onError(id: String?, throwable: Throwable?) {
                // A playback error is only logged, and the entity is left unchanged.
                throwable?.printStackTrace()
                Logger.d("广告播放出错")
            }
        })
    }
private fun updateLocalAnimojiEntity(){
    // The repository write runs on the io scheduler and the logging on the main thread. The
    // emitted string is only a success signal, and an exception thrown by updateAnimojiEntity goes
    // to the error callback.
    Observable.create(ObservableOnSubscribe<String> {
        AnimojiRepository().updateAnimojiEntity(bundelName)
        it.onNext("success")
        it.onComplete()
    }).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                Logger.d("$bundelName 更新时间成功")
            },{
                Logger.e(it,"$bundelName 更新时间失败")
            })
}
    override fun onStart() {
        super.onStart()
        val layoutParams = dialog?.window?.attributes
        // This stretches the dialog to the full screen width in pixels. The !! throws if the
        // fragment has no activity when it starts.
        layoutParams?.width = activity?.resources?.displayMetrics?.widthPixels!!
        dialog?.window?.attributes = layoutParams
        // The getDrawable overload that takes a theme exists from API 21. Older devices use the
        // one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dialog?.window?.setBackgroundDrawable(resources.getDrawable(R.drawable.transparent_drawable, null))
        } else {
        dialog?.window?.setBackgroundDrawable(resources.getDrawable(R.drawable.transparent_drawable))
        }
    }


}
