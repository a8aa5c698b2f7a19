/*
 * Shows a four-column grid of avatar animojis and lets the user apply, unlock or buy them.
 * initAnimojis reads the "Avatar" category from AnimojiRepository on an IO thread, puts two
 * built-in entries first, rebuilds the RecyclerView adapter and starts bundle downloads through
 * SuperCamUtil. EventBus events reload the whole list or swap a single item. A click adds an
 * Effect to the shared two-slot AnymojiApplication.mSelectedEffects list. An invite runs onInvite,
 * then OnInviteEvents, then resetInviteStatus, and these steps share mAnimojiEntity and the
 * "InviteDialogType" key value.
 */
package com.solvera.anymoji.animoji

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.faceunity.entity.Effect
import com.google.gson.Gson
import com.solvera.anymoji.R
import com.solvera.anymoji.app.AnymojiApplication
import com.solvera.anymoji.app.ObjectBox
import com.solvera.anymoji.entity.AnimojiEntity
import com.solvera.anymoji.entity.AnimojiEntity_
import com.solvera.anymoji.main.EffectChangedEvent
import com.solvera.anymoji.main.InviteDialogFragment
import com.solvera.anymoji.main.OnInviteEvent
import com.solvera.anymoji.main.repository.AnimojiRepository
import com.solvera.anymoji.main.utils.LogUtil
import com.solvera.anymoji.subscription.OnRestoreChangeEvent
import com.solvera.anymoji.subscription.SubscriptionActivity
import com.solvera.anymoji.utils.Constants
import com.solvera.anymoji.utils.FastClickUtil
import com.solvera.anymoji.utils.FlurryUtil
import com.solvera.anymoji.utils.KeyValueUtil
import com.solvera.anymoji.utils.SuperCamUtil
import com.solvera.anymoji.utils.Toast2Util
import com.orhanobut.logger.Logger

import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import me.drakeet.multitype.MultiTypeAdapter

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Acts as the click listener for AnimojiDoubleViewBinder. Only AnimojiEntity items are registered
 * with the adapter.
 */
class AnimojiDoubleFragment : Fragment(), AnimojiDoubleViewBinder.AnimojiDoubleClickListener, FeedbackItemViewBinder.FeedbackListener {
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // onCreateView runs again whenever the view is recreated, while onDestroyView unregisters
        // each time. The guard stops EventBus from throwing on a second register of the same
        // subscriber.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }

        return inflater.inflate(R.layout.fragment_animoji_layout, container, false)
    }

    override fun onDestroyView() {
        // Unregistering and clearing pending streams here keeps callbacks that call requireView
        // from running once the view is gone. clear() disposes the streams but leaves the
        // composite usable for the next view.
        EventBus.getDefault().unregister(this)
        mCompositeDisposable.clear()

        super.onDestroyView()
    }

    /**
     * Holds every in-flight query stream so onDestroyView can cancel them together.
     */
    private val mCompositeDisposable = CompositeDisposable()

    /**
     * This same list instance is handed to the adapter as its items. In-place changes therefore
     * need a notify call to reach the grid.
     */
    private var mAnimojiList = mutableListOf<Any>()

    /**
     * Assigned only inside the callbacks of initAnimojis. Code that touches it must run after the
     * first load has finished.
     */
    private lateinit var multiTypeAdapter: MultiTypeAdapter
    private val superCamUtil = SuperCamUtil()
    /**
     * The repository entities that pass the lockType filter for the current load. It is rebuilt on
     * every load.
     */
    private var mAnimojiLockTypeList = mutableListOf<Any>()
    /**
     * The entity last passed to onInvite. OnInviteEvents, resetInviteStatus and onResume all read
     * it.
     */
    private var mAnimojiEntity: AnimojiEntity? = null
    private var mIsVisibleToUser = false
    /**
     * Counts invite-failure toasts shown for mAnimojiEntity. onInvite resets it to 0 only when a
     * different entity is invited.
     */
    var showToast = 0

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Runs here and not in onCreateView because initAnimojis needs requireView() to find the
        // loading bar and grid.
        initAnimojis()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSubscribeStateChangeEvent(subscribeStateChangeEvent: SubscribeStateChangeEvent) {
        // Rebuilds the full list from the repository.
        initAnimojis()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onOnRestoreChangeEvent(onRestoreChangeEvent: OnRestoreChangeEvent) {
        // Rebuilds the full list from the repository.
        initAnimojis()
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAnimojiChangedEvent(animojiChangedEvent: AnimojiChangedEvent) {
        // There is no subscribeOn, so the ObjectBox lookup runs on the thread that delivers the
        // event, which is the main thread. If no row matches, nothing is emitted and the list
        // stays unchanged.
        mCompositeDisposable.add(Observable.create(ObservableOnSubscribe<AnimojiEntity> { emitter ->
            val animojiEntity =
                    ObjectBox.boxStore.boxFor(AnimojiEntity::class.java).query().equal(
                            AnimojiEntity_.bundleName,
                            animojiChangedEvent.bundleName
                    ).build().findFirst()
            if (animojiEntity != null) {
                emitter.onNext(animojiEntity)
                emitter.onComplete()
            }

        }).observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { animojiEntity ->
                    mAnimojiList.forEachIndexed { index, it ->
                        if (it is AnimojiEntity) {
                            // Every item whose bundleName matches is replaced by the freshly read
                            // entity, not just the first one. Each replaced index is rebound on
                            // its own.
                            if (it.bundleName == animojiChangedEvent.bundleName) {
                                mAnimojiList[index] = animojiEntity
                                multiTypeAdapter.notifyItemChanged(index)
                            }
                        }
                    }
                }, Consumer { throwable ->
                    throwable.printStackTrace()
                }))
    }

    /**
     * Shows the loading bar, then builds the list in one of two ways. If the category exists, the
     * list is the defaults plus the filtered repository entities. If it does not, the error
     * callback shows the defaults only.
     */
    private fun initAnimojis() {
            LogUtil.d("anymojiSucessInfo=anymojiSucessCountBean=AnimojiDoubleFragment")
        val animojiLoadingView = requireView().findViewById<ProgressBar>(R.id.animoji_loading_view)
            animojiLoadingView.visibility = View.VISIBLE
        // Both repository calls run on Schedulers.io(), and the results are handled on the main
        // thread.
        mCompositeDisposable.add(Observable.create(ObservableOnSubscribe<List<AnimojiEntity>> { emitter ->
            val animojiCategoryEntity = AnimojiRepository().getAnimojiCategory("Avatar")

            // A missing category becomes an error, so the error callback below handles that case.
            if (animojiCategoryEntity == null) {
                emitter.onError(IllegalArgumentException())
            } else {
                emitter.onNext(AnimojiRepository().getAnimojiEntities(animojiCategoryEntity.categoryId))
                emitter.onComplete()
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<List<AnimojiEntity>> { animojiEntities ->

                    val animojiLoadingView =
                        requireView().findViewById<ProgressBar>(R.id.animoji_loading_view)
                    animojiLoadingView.visibility = View.GONE

                    // The old adapter still holds this list, so it is told about the clear before
                    // the list is refilled.
                    if (mAnimojiList.size > 0) {
                        mAnimojiList.clear()

                        multiTypeAdapter.notifyDataSetChanged()
                    }

                    mAnimojiLockTypeList.clear()
                    // When the anymoji_showTask flag is false, entries with lockType 5 are left
                    // out. For example, lockTypes [3, 5, 6] become [3, 6]. When the flag is true,
                    // all entries are kept.
                    if (!KeyValueUtil.getBoolean("anymoji_showTask")) {
                        animojiEntities.forEach {
                            if (it.lockType != 5) {
                                mAnimojiLockTypeList.add(it)
                            }
                        }
                    } else {
                        animojiEntities.forEach {
                            mAnimojiLockTypeList.add(it)
                        }
                    }
                    // The two defaults always come first, so the first repository entity lands at
                    // index 2.
                    mAnimojiList.addAll(createDefaultAnimoji())
                    mAnimojiList.addAll(mAnimojiLockTypeList)

                    // A new layout manager and a new adapter are created on every load, replacing
                    // the previous ones.
                    val gridLayoutManager = GridLayoutManager(activity, 4)
                    requireView().findViewById<RecyclerView>(R.id.animoji_recyclerview).layoutManager =
                            gridLayoutManager
                    requireView().findViewById<RecyclerView>(R.id.animoji_recyclerview).setHasFixedSize(
                            true
                    )
                    requireView().findViewById<RecyclerView>(R.id.animoji_recyclerview).isNestedScrollingEnabled =
                            true
                    multiTypeAdapter = MultiTypeAdapter()
                    multiTypeAdapter.register(
                            AnimojiEntity::class.java,
                            AnimojiDoubleViewBinder(this)
                    )
                    multiTypeAdapter.items = mAnimojiList
                    requireView().findViewById<RecyclerView>(R.id.animoji_recyclerview).adapter =
                            multiTypeAdapter

                    // Stops earlier downloads, then downloads only the repository entities and not
                    // the two defaults.
                    superCamUtil.stop()
                    superCamUtil.downloadAnimojis(animojiEntities)
                }, Consumer { throwable ->
                    val animojiLoadingView =
                        requireView().findViewById<ProgressBar>(R.id.animoji_loading_view)
                    animojiLoadingView.visibility = View.GONE

                    // No notify is needed here because a new adapter is attached below.
                    if (mAnimojiList.size > 0) {
                        mAnimojiList.clear()
                    }

                    mAnimojiList.addAll(createDefaultAnimoji())

                    val gridLayoutManager = GridLayoutManager(activity, 4)
                    requireView().findViewById<RecyclerView>(R.id.animoji_recyclerview).layoutManager =
                            gridLayoutManager
                    requireView().findViewById<RecyclerView>(R.id.animoji_recyclerview).setHasFixedSize(
                            true
                    )
                    requireView().findViewById<RecyclerView>(R.id.animoji_recyclerview).isNestedScrollingEnabled =
                            true
                    multiTypeAdapter = MultiTypeAdapter()
                    multiTypeAdapter.register(
                            AnimojiEntity::class.java,
                            AnimojiDoubleViewBinder(this)
                    )
                    multiTypeAdapter.items = mAnimojiList
                    requireView().findViewById<RecyclerView>(R.id.animoji_recyclerview).adapter =
                            multiTypeAdapter
                }))
    }

    /**
     * Builds the two built-in entries, each with id -1 and both stamps set to the current time.
     * Their image and bundle paths lie under Constants.bundlePath + "default/". The list is new on
     * each call.
     */
    private fun createDefaultAnimoji(): List<AnimojiEntity> {
        val defaultAnimojiList = mutableListOf<AnimojiEntity>()
        defaultAnimojiList.add(
                AnimojiEntity(
                        -1,
                        "facemoji_cow_Animoji",
                        "",
                        Constants.bundlePath + "default/facemoji_cow_Animoji.png",
                        "",
                        Constants.bundlePath + "default/facemoji_cow_Animoji.bundle",
                        "",
                        3, System.currentTimeMillis(), System.currentTimeMillis(),
                        true, 0, false, true, 0
                )
        )
        defaultAnimojiList.add(
                AnimojiEntity(
                        -1,
                        "facemoji_hedgehog_Animoji",
                        "",
                        Constants.bundlePath + "default/facemoji_hedgehog_Animoji.png",
                        "",
                        Constants.bundlePath + "default/facemoji_hedgehog_Animoji.bundle",
                        "",
                        3, System.currentTimeMillis(), System.currentTimeMillis(),
                        true, 0, false, true, 0
                )
        )
        return defaultAnimojiList
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        Logger.d("isVisibleToUser = $isVisibleToUser")
        // Only records visibility. onResume reads the flag to decide whether to refresh downloads.
        mIsVisibleToUser = isVisibleToUser
    }


    companion object {
        /**
         * Shared by all instances of the fragment. It starts at 2 and goes up by one on each
         * click, and each new Effect takes the current value as its position.
         */
        var mCurrentPosition = 2
    }

    /**
     * multiTypeAdapter中点击AnimojiEntity项的回调
     */
    override fun onAnimojiClick(animojiEntity: AnimojiEntity) {
        Logger.d("animojiEntity json =" + Gson().toJson(animojiEntity))
        // The Effect takes its name and bundle path from the clicked entity. The other arguments
        // are fixed.
        val animojiEffect = Effect(
                animojiEntity.bundleName,
                0,
                animojiEntity.localBundlePath,
                2,
                8,
                0
        )
        animojiEffect.position = mCurrentPosition
        // at most two effects are kept; the oldest is replaced
        if (AnymojiApplication.mSelectedEffects.size < 2) {
            AnymojiApplication.mSelectedEffects.add(animojiEffect)
        } else {
            // Example: with [A, B] selected, clicking C drops A and leaves [B, C].
            AnymojiApplication.mSelectedEffects.removeAt(0)
            AnymojiApplication.mSelectedEffects.add(animojiEffect)
        }
        mCurrentPosition++

        EventBus.getDefault().post(EffectChangedEvent(2, animojiEffect))
        // Rebinds every item after the selection changes.
        multiTypeAdapter.notifyDataSetChanged()

    }

    override fun onInvite(animojiEntity: AnimojiEntity) {
        // Inequality uses the entity's equals. Inviting the same entity again keeps the toast
        // count.
        if (animojiEntity != mAnimojiEntity) {
            showToast = 0
        }
        mAnimojiEntity = animojiEntity
        // The value 2 marks an invite that started from this fragment. OnInviteEvents acts only
        // while the key holds 2.
        KeyValueUtil.put("InviteDialogType", 2)
        activity?.let {
            val supportFragmentManager = it.supportFragmentManager
            supportFragmentManager?.let {
                val inviteDialogFragment = InviteDialogFragment()
                inviteDialogFragment.show(it, "InviteDialogFragment")
            }
        }
    }

    override fun onFeedbackClick() {
        // Ignores rapid repeat taps before opening the store listing with ACTION_VIEW.
        if (FastClickUtil.isNotFastClick()) {
            startActivity(
                    Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=com.solvera.anymoji")
                    )
            )
        }
    }

    override fun onSubscribe(animojiEntity: AnimojiEntity) {
        // Records where the purchase started and which bundle was chosen, then opens the
        // subscription screen with request code 1001 and a slide-in animation.
        AnymojiApplication.mFrom = FlurryUtil.VALUE_FROM_DOUBLE
        KeyValueUtil.put("purchase_lens", animojiEntity.bundleName)
        val intent = Intent(requireActivity(), SubscriptionActivity::class.java)
        intent.putExtra("com.nixi.anymoji.subscription.FROM", "com.nixi.anymoji.subscription.FROM_LENS")
        startActivityForResult(intent, 1001)
        activity?.let {
            it.overridePendingTransition(R.anim.bottom_in, R.anim.bottom_silent)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun OnInviteEvents(onInviteEvent: OnInviteEvent) {
        // The event can arrive while another dialog type is active. Only type 2 is handled here.
        if (KeyValueUtil.getInt("InviteDialogType") == 2) {
            // Requires that onInvite has already set mAnimojiEntity.
            Logger.d("invite friend double1" + mAnimojiEntity!!.bundleName)
            // The invite count goes up before the SMS screen opens, whether or not a message is
            // actually sent.
            resetInviteStatus(mAnimojiEntity!!)
            val intent = Intent(Intent.ACTION_SENDTO).apply {
                data = Uri.parse("smsto:")
            }
            // A null value or "A" selects text a, and "B" selects text b. Any other value leaves
            // the SMS body unset.
            if (KeyValueUtil.getString("resinvite_copywriting") == null) {
                intent.putExtra("sms_body", resources.getString(R.string.s_resinvite_a))
            } else if (KeyValueUtil.getString("resinvite_copywriting") == "A") {
                intent.putExtra("sms_body", resources.getString(R.string.s_resinvite_a))

            } else if (KeyValueUtil.getString("resinvite_copywriting") == "B") {
                intent.putExtra("sms_body", resources.getString(R.string.s_resinvite_b))
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            activity!!.startActivityForResult(intent, 1021)
        }
    }

    /**
     * Keeps a per-bundle invite counter in KeyValueUtil, keyed by bundleName. Example: the counter
     * going from 0 to 1 changes nothing. Going from 1 to 2 reaches the threshold, so the saved
     * row's lockType is set to 6 and the list reloads.
     */
    fun resetInviteStatus(animojiEntity: AnimojiEntity) {
        KeyValueUtil.put(
                animojiEntity.bundleName,
                KeyValueUtil.getInt(animojiEntity.bundleName) + 1
        )
        Logger.d("invite friend double2" + KeyValueUtil.getInt(animojiEntity.bundleName))
        if (KeyValueUtil.getInt(animojiEntity.bundleName) >= 2) {
            // Setting -1 turns off further handling in OnInviteEvents and suppresses the failure
            // toast in onResume until onInvite sets 2 again.
            KeyValueUtil.put("InviteDialogType", -1)
            val animojiBox = ObjectBox.boxStore.boxFor(AnimojiEntity::class.java)
            val resEntity = animojiBox.query().equal(
                    AnimojiEntity_.bundleName,
                    animojiEntity.bundleName
            ).build().findFirst()
            Logger.d("invite friend double3" + mAnimojiEntity!!.bundleName)
            // The entity is saved back to ObjectBox before initAnimojis runs, so the reload sees
            // the new lockType.
            resEntity!!.lockType = 6
            animojiBox.put(resEntity)

            initAnimojis()
            Logger.d("invite friend double4" + mAnimojiEntity!!.bundleName)
        }
    }

    override fun onResume() {
        super.onResume()
        // Rebinds the grid and restarts downloads for every AnimojiEntity in the list, this time
        // including the two defaults.
        if (mIsVisibleToUser && mAnimojiList.isNotEmpty()) {
            multiTypeAdapter.notifyDataSetChanged()
            val animojiEntities = mutableListOf<AnimojiEntity>()
            mAnimojiList.forEach {
                if (it is AnimojiEntity) {
                    animojiEntities.add(it)
                }
            }
            superCamUtil.stop()
            superCamUtil.downloadAnimojis(animojiEntities)
        }
        // Shows the invite-failure toast while the invite for this entity is still pending. The
        // key must still be 2 and the counter below 3. showToast caps it at two toasts: 0 goes to
        // 1, then 1 goes to 2, and after that no more are shown.
        if (mAnimojiEntity != null) {
            Logger.d("invite friend onresum2" + KeyValueUtil.getInt(mAnimojiEntity!!.bundleName))
            if (KeyValueUtil.getInt("InviteDialogType") == 2) {
                if (KeyValueUtil.getInt(mAnimojiEntity!!.bundleName) < 3) {
                    Logger.d("invite friend onresum3$showToast")
                    if (showToast <= 1) {
                        Logger.d("invite friend onresum444444" + mAnimojiEntity!!.bundleName)
                        Toast2Util.showNoNetworkToast(
                                requireActivity(),
                                getString(R.string.s_invite_fail)
                        )
                        showToast += 1

                    }
                }
            }

        }

    }

}
