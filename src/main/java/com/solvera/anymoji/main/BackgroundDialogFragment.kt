/*
 * Shows a bottom-anchored dialog with a four-column grid of background choices and applies the one
 * the user picks. initData loads the "AnimojiBg" category and its entities on an IO thread, puts a
 * built-in white entry first, and binds the list to a MultiTypeAdapter whose BackGroundViewBinder
 * rows call back into this fragment. A click re-reads the entity, checks its bundle file on disk,
 * stores the resulting Effect in AnymojiApplication and posts it on EventBus. EventBus is
 * registered in onCreateView and unregistered in onDestroyView; while registered, change events
 * refresh one row or reload the whole list. An invite path counts SMS invites per bundle in
 * KeyValueUtil and unlocks that bundle in ObjectBox once enough have been sent.
 */
package com.solvera.anymoji.main

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import android.widget.ProgressBar

import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.faceunity.entity.Effect
import com.google.gson.Gson
import com.solvera.anymoji.R
import com.solvera.anymoji.animoji.AnimojiChangedEvent
import com.solvera.anymoji.animoji.BackGroundViewBinder
import com.solvera.anymoji.animoji.SubscribeStateChangeEvent
import com.solvera.anymoji.app.AnymojiApplication
import com.solvera.anymoji.app.ObjectBox
import com.solvera.anymoji.entity.AnimojiEntity
import com.solvera.anymoji.entity.AnimojiEntity_
import com.solvera.anymoji.main.repository.AnimojiRepository
import com.solvera.anymoji.subscription.OnRestoreChangeEvent
import com.solvera.anymoji.subscription.SubscriptionActivity
import com.solvera.anymoji.utils.Constants
import com.solvera.anymoji.utils.FlurryUtil
import com.solvera.anymoji.utils.KeyValueUtil
import com.solvera.anymoji.utils.SuperCamUtil
import com.solvera.anymoji.utils.Toast2Util
import com.orhanobut.logger.Logger

import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.io.File

import me.drakeet.multitype.MultiTypeAdapter

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Rows built by BackGroundViewBinder call onAnimojiClick, onSubscribe and onInvite through this
 * listener interface.
 */
class BackgroundDialogFragment : DialogFragment(), BackGroundViewBinder.AnimojiClickListener {
 private lateinit var multiTypeAdapter: MultiTypeAdapter
 private val mCompositeDisposable = CompositeDisposable()
 private val superCamUtil = SuperCamUtil()
 /**
  * Index 0 holds the built-in default entry, followed by the loaded entities in order.
  * onAnimojiChangedEvent takes its row indices from this list.
  */
 private var mAnimojiList: MutableList<Any> = arrayListOf()
 /**
  * Holds the entity whose invite flow was last started. onResume, OnInviteEvents and
  * resetInviteStatus read it.
  */
 private var mAnimojiEntity:AnimojiEntity?=null
 /**
  * Counts failure toasts for the current invite entity. A toast shows while the value is 0 or 1,
  * so there are at most two per entity: 0 shows and becomes 1, 1 shows and becomes 2, 2 shows
  * nothing.
  */
 var showToast:Int =0
 override fun onCreateView(
  inflater: LayoutInflater,
  container: ViewGroup?,
  savedInstanceState: Bundle?
 ): View? {
  // The guard stops a second registration when the view is recreated for the same instance,
  // because EventBus throws on a duplicate register. onDestroyView makes the matching unregister.
  if(!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
  dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
  isCancelable = true
  return inflater.inflate(R.layout.fragment_background, container, false)
 }

 override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
  super.onViewCreated(view, savedInstanceState)
  this.requireView().findViewById<FrameLayout>(R.id.animoji_layout)
   .setBackgroundColor(Color.parseColor("#000000"))
  initData()
 }

 @Subscribe(threadMode = ThreadMode.MAIN)
 fun onAnimojiChangedEvent(animojiChangedEvent: AnimojiChangedEvent) {
  // If no stored entity has this bundle name, nothing is emitted, so the list stays as it is.
  mCompositeDisposable.add(Observable.create(ObservableOnSubscribe<AnimojiEntity> {
   val animojiEntity = ObjectBox.boxStore.boxFor(AnimojiEntity::class.java).query()
    .equal(AnimojiEntity_.bundleName, animojiChangedEvent.bundleName)
    .build().findFirst()
   if (animojiEntity != null) {
    it.onNext(animojiEntity)
    it.onComplete()
   }
  }).observeOn(AndroidSchedulers.mainThread())
   .subscribe({
    // Replaces every entry with a matching bundle name by the fresh database copy and redraws only
    // those rows.
    mAnimojiList.forEachIndexed { index, any ->
     if (any is AnimojiEntity) {
      if (any.bundleName == animojiChangedEvent.bundleName) {
       mAnimojiList[index] = it
       multiTypeAdapter.notifyItemChanged(index)
      }
     }
    }
   }, {
    it.printStackTrace()
   }))
 }

 /**
  * A change in subscription state can change lock states, so the whole list is reloaded.
  */
 @Subscribe(threadMode = ThreadMode.MAIN)
 fun onSubscribeStateChangeEvent(subscribeStateChangeEvent: SubscribeStateChangeEvent) {
  initData()
 }

 @Subscribe(threadMode = ThreadMode.MAIN)
 fun onOnRestoreChangeEvent(onRestoreChangeEvent: OnRestoreChangeEvent) {
  initData()
 }

 override fun onDismiss(dialog: DialogInterface) {
  super.onDismiss(dialog)
 }

 override fun onResume() {
  super.onResume()
  // Returning from the invite screen without enough invites sent shows a failure toast
  if(mAnimojiEntity!=null){
   Logger.d("invite friend onresum2"+ KeyValueUtil.getInt(mAnimojiEntity!!.bundleName))
   // Type 1 means the invite flow is still open, and resetInviteStatus sets it to -1 once the
   // count reaches 2. In practice the toast therefore shows for counts 0 and 1. For example, after
   // one sent invite the count is 1 and the type is still 1, so the toast appears.
   if (KeyValueUtil.getInt("InviteDialogType") == 1) {
    if (KeyValueUtil.getInt(mAnimojiEntity!!.bundleName) < 3) {
     Logger.d("invite friend onresum3"+ showToast)
     if(showToast<=1){
      Logger.d("invite friend onresum444444"+ mAnimojiEntity!!.bundleName)
      Toast2Util.showNoNetworkToast(
       activity,
       getString(R.string.s_invite_fail)
      )
      showToast++
     }
    }
   }
  }
 }

 override fun onDestroyView() {
  EventBus.getDefault().unregister(this)
  super.onDestroyView()
 }

 /**
  * Reloads the grid from the database. It needs a live view, because every requireView call throws
  * without one. A missing category becomes onError, which still shows the default entry on its
  * own. Each run builds a fresh layout manager and adapter.
  */
 private fun initData() {
  requireView().findViewById<ProgressBar>(R.id.background_loading_progress_bar_view).visibility =
   View.VISIBLE
  mCompositeDisposable.add(
   Observable.create(ObservableOnSubscribe<List<AnimojiEntity>> {
    val categoryEntity =
     AnimojiRepository().getAnimojiCategory("AnimojiBg")
    if (categoryEntity == null) {
     it.onError(IllegalArgumentException())
    } else {
     val animojiEntities =
      AnimojiRepository().getAnimojiEntities(categoryEntity.categoryId)
     it.onNext(animojiEntities)
     it.onComplete()
    }
   })
    .subscribeOn(Schedulers.io())
    .observeOn(AndroidSchedulers.mainThread())
    .subscribe({
     mAnimojiList.clear()
     // The id -1L is what onAnimojiClick uses to skip the database lookup, since this entry is
     // never stored. Its image and bundle paths point at the default folder under
     // Constants.bundlePath.
     val defaultAnimojiEntity = AnimojiEntity(
      -1L,
      "bg_animoji_color_white",
      "none",
      Constants.bundlePath + "default/bg_animoji_color_white.png",
      "none",
      Constants.bundlePath + "default/bg_animoji_color_white.bundle",
      null,
      0,
      System.currentTimeMillis(),
      System.currentTimeMillis(),
      true,
      0,
      true,
      true,
      0
     )
     mAnimojiList.add(defaultAnimojiEntity)
     mAnimojiList.addAll(it)
     requireView().findViewById<ProgressBar>(R.id.background_loading_progress_bar_view).visibility =
      View.GONE
     val layoutManager = GridLayoutManager(activity, 4)
     requireView().findViewById<RecyclerView>(R.id.background_recyclerview).layoutManager =
      layoutManager
     requireView().findViewById<RecyclerView>(R.id.background_recyclerview).setHasFixedSize(true)
     requireView().findViewById<RecyclerView>(R.id.background_recyclerview)
      .setNestedScrollingEnabled(true)
     multiTypeAdapter = MultiTypeAdapter()
     multiTypeAdapter.register(AnimojiEntity::class.java, BackGroundViewBinder(this))
     multiTypeAdapter.setItems(mAnimojiList)
     requireView().findViewById<RecyclerView>(R.id.background_recyclerview).adapter =
      multiTypeAdapter
     // Only the database entities are passed to downloadAnimojis; the default entry is not among
     // them.
     superCamUtil.stop()
     superCamUtil.downloadAnimojis(it)
    }, {
     // The error path builds the same grid with just the default entry and starts no downloads.
     requireView().findViewById<ProgressBar>(R.id.background_loading_progress_bar_view).visibility =
      View.GONE
     mAnimojiList.clear()
     val defaultAnimojiEntity = AnimojiEntity(
      -1L,
      "bg_animoji_color_white",
      "none",
      Constants.bundlePath + "default/bg_animoji_color_white.png",
      "none",
      Constants.bundlePath + "default/bg_animoji_color_white.bundle",
      null,
      0,
      System.currentTimeMillis(),
      System.currentTimeMillis(),
      true,
      0,
      true,
      true,
      0
     )
     mAnimojiList.add(defaultAnimojiEntity)
     val layoutManager = GridLayoutManager(activity, 4)
     requireView().findViewById<RecyclerView>(R.id.background_recyclerview).layoutManager =
      layoutManager
     requireView().findViewById<RecyclerView>(R.id.background_recyclerview).setHasFixedSize(true)
     requireView().findViewById<RecyclerView>(R.id.background_recyclerview)
      .setNestedScrollingEnabled(true)
     multiTypeAdapter = MultiTypeAdapter()
     multiTypeAdapter.register(AnimojiEntity::class.java, BackGroundViewBinder(this))
     multiTypeAdapter.setItems(mAnimojiList)
     requireView().findViewById<RecyclerView>(R.id.background_recyclerview).adapter =
      multiTypeAdapter
    })
  )
 }

 /**
  * Records the purchase source and the bundle name under "purchase_lens" before opening the
  * subscription screen with request code 1001 and a bottom slide-in animation.
  */
 override fun onSubscribe(animojiEntity: AnimojiEntity) {
  AnymojiApplication.mFrom = FlurryUtil.VALUE_FROM_BACKGROUND
  KeyValueUtil.put("purchase_lens", animojiEntity.bundleName)
  val intent = Intent(activity, SubscriptionActivity::class.java)
  intent.putExtra("com.nixi.anymoji.subscription.FROM", "com.nixi.anymoji.subscription.FROM_LENS")
  startActivityForResult(intent, 1001)
  activity?.overridePendingTransition(R.anim.bottom_in, R.anim.bottom_silent)
 }

 /**
  * The selection name is set and every row is redrawn straight away, before the background check
  * below finishes.
  */
 override fun onAnimojiClick(animojiEntity: AnimojiEntity) {
  Logger.d("animojiEntity json =${Gson().toJson(animojiEntity)}")
  AnymojiApplication.selectedBackgroundName = animojiEntity.bundleName
  multiTypeAdapter.notifyDataSetChanged()
  Observable.create(ObservableOnSubscribe<AnimojiEntity> {
   // The built-in default background (id -1) is not stored in the database
   if (animojiEntity.id != null && animojiEntity.id == -1L) {
    it.onNext(animojiEntity)
    it.onComplete()
   } else {
    // Re-reads the entity so that localBundlePath comes from the database rather than the list
    // copy. If the lookup finds nothing, the !! throws inside create, which RxJava delivers to the
    // error callback.
    val updateAnimojiEntity =
     ObjectBox.boxStore.boxFor(AnimojiEntity::class.java)
      .query()
      .equal(AnimojiEntity_.bundleName, animojiEntity.bundleName).build().findFirst()!!

    val localBundlePath = updateAnimojiEntity.localBundlePath
    // A bundle file missing from disk goes to the error callback, so no effect is posted.
    if (localBundlePath != null && File(localBundlePath).exists()) {
     Logger.d("文件存在无需下载")
     it.onNext(updateAnimojiEntity)
     it.onComplete()
    } else {
     it.onError(IllegalArgumentException("下载失败"))
    }
   }
  })
   .subscribeOn(Schedulers.io())
   .observeOn(AndroidSchedulers.mainThread())
   .subscribe({
    AnymojiApplication.selectedBackgroundName = it.bundleName
    val newEffect = Effect(
     it.bundleName,
     0,
     it.localBundlePath,
     1,
     8,
     0
    )
    // The effect is kept on the application as the current background and then broadcast for other
    // components to apply.
    AnymojiApplication.backgroundEffect = newEffect
    EventBus.getDefault().post(EffectChangedEvent(3, newEffect))
   }, {
    Logger.d("下载失败")
    it.printStackTrace()
   })
 }

 override fun onInvite(animojiEntity: AnimojiEntity) {
  // The toast counter restarts only for a different entity, so repeated invites for the same
  // bundle share the two-toast limit.
  if (animojiEntity != mAnimojiEntity) showToast = 0
  mAnimojiEntity = animojiEntity
  // Type 1 claims the invite flow for this fragment; onResume and OnInviteEvents act only while it
  // holds.
  KeyValueUtil.put("InviteDialogType", 1)
   activity?.supportFragmentManager?.let { InviteDialogFragment().show(it, "InviteDialogFragment") }
 }


 @Subscribe(threadMode = ThreadMode.MAIN)
 fun OnInviteEvents(onInviteEvent: OnInviteEvent) {
  // The per-bundle count is increased before the SMS composer opens, so it counts invites started
  // rather than messages delivered.
  if (KeyValueUtil.getInt("InviteDialogType") == 1) {
   Logger.d("invite friend background1"+ mAnimojiEntity!!.bundleName)
   mAnimojiEntity?.let { resetInviteStatus(it) }
   val smsToUri = Uri.parse("smsto:")
   val intent = Intent(Intent.ACTION_SENDTO, smsToUri)
   val copywriting= KeyValueUtil.getString("resinvite_copywriting")
   // A missing copywriting value falls back to text A. Any value other than "A" or "B" leaves the
   // message body empty.
   if(copywriting==null){
    intent.putExtra("sms_body", resources.getString(R.string.s_resinvite_a))
   }else{
    if(copywriting=="A")  intent.putExtra("sms_body", resources.getString(R.string.s_resinvite_a))
    if(copywriting=="B") intent.putExtra("sms_body", resources.getString(R.string.s_resinvite_b))
   }
   intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
   // Started from the activity, so result code 1021 goes to the activity rather than to this
   // fragment.
   activity!!.startActivityForResult(intent, 1021)
  }
 }

 // Counts sent invites per bundle; from the second one on the entity gets lock type 6
 fun resetInviteStatus(animojiEntity: AnimojiEntity) {
  // The counter is keyed by bundle name. For example, 0 becomes 1 and nothing changes; 1 becomes
  // 2, which unlocks the bundle.
  KeyValueUtil.put(animojiEntity.bundleName,KeyValueUtil.getInt(animojiEntity.bundleName)+1)
  Logger.d("invite friend background2"+ KeyValueUtil.getInt(animojiEntity.bundleName))
  if(KeyValueUtil.getInt(animojiEntity.bundleName)>=2){
   // Setting -1 ends the invite flow, which stops both the onResume toast and further
   // OnInviteEvents handling.
   KeyValueUtil.put("InviteDialogType", -1)
   val  animojiEntityBox = ObjectBox.boxStore.boxFor(AnimojiEntity::class.java)
   val animojiEntityLoad=  animojiEntityBox.query().equal(AnimojiEntity_.bundleName,animojiEntity.bundleName).build().findFirst()
   Logger.d("invite friend background3"+ mAnimojiEntity!!.bundleName)
   // The lock type is written to the stored entity and saved before initData reloads, so the grid
   // shows the new state.
   animojiEntityLoad!!.lockType=6
   animojiEntityBox.put(animojiEntityLoad)
   initData()
   Logger.d("invite friend background4"+ mAnimojiEntity!!.bundleName)
  }
 }

 override fun onStop() {
  super.onStop()
  // clear cancels in-flight loads but keeps the composite usable for later subscriptions, which
  // dispose would not.
  mCompositeDisposable.clear()
 }

 override fun onStart() {
  super.onStart()
  // The dialog window exists by onStart. It is sized to full width and half the screen height,
  // anchored at the bottom, with no dimming behind it.
  val params = dialog?.window?.attributes
  params?.width = activity!!.resources.displayMetrics.widthPixels
  params?.height = activity!!.resources.displayMetrics.heightPixels / 2
  params?.gravity = Gravity.BOTTOM
  params?.windowAnimations = R.style.bottomDialog
  params?.dimAmount = 0.0f
  dialog?.window?.attributes = params
  // The getDrawable overload that takes a theme is used only on API 21 and above.
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
   dialog?.window?.setBackgroundDrawable(
    resources.getDrawable(
     R.drawable.transparent_drawable,
     null
    )
   )
  } else {
   dialog?.window?.setBackgroundDrawable(resources.getDrawable(R.drawable.transparent_drawable))
  }
 }

}
