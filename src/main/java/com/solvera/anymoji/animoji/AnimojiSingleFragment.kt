/*
 * Shows one page of avatar animojis in a four-column grid and turns a tap into a face effect
 * broadcast over EventBus. Items load from the repository on an IO thread, get three built-in
 * entries placed in front, and the whole list is rebuilt when subscription, restore or the invite
 * flow changes state; a per-item change event patches single rows instead. The binder's subscribe
 * and invite callbacks either open the subscription screen or start an invite flow that counts SMS
 * invites per bundleName in KeyValueUtil and, after two, writes a new lockType to ObjectBox.
 * RxJava subscriptions live in one CompositeDisposable, and EventBus registration spans
 * onCreateView to onDestroyView.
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

import io.objectbox.Box
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.io.File

import me.drakeet.multitype.MultiTypeAdapter

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class AnimojiSingleFragment : Fragment(), AnimojiSingleViewBinder.AnimojiClickListener,FeedbackItemViewBinder.FeedbackListener {
    /**
     * Set only by setUserVisibleHint and false by default, so onResume skips the refresh and
     * caching until the pager reports this page visible.
     */
    private var mIsVisibleToUser = false
    private lateinit var multiTypeAdapter: MultiTypeAdapter
    /**
     * Holds the load and change-event subscriptions started here; the lookup started in
     * onAnimojiClick is not added to it.
     */
    private val mCompositeDisposable = CompositeDisposable()
    /**
     * Backing list handed to the adapter through setItems, so what is in here is what the grid
     * shows; the order is the three defaults first, then the loaded entities.
     */
    private val mAnimojiList: MutableList<Any> = mutableListOf()
    /**
     * Scratch list for one load: the fetched entities left after the lockType 5 filter, rebuilt on
     * every successful load.
     */
    private val mAnimojiLockTypeList: MutableList<Any> = mutableListOf()

    /**
     * Entity from the most recent onInvite call; OnInviteEvents and resetInviteStatus read it with
     * !!, so they assume an invite was started first.
     */
    private var mAnimojiEntity: AnimojiEntity? = null
    /**
     * Counts invite-failure toasts for the current mAnimojiEntity; onResume shows one only while
     * it is 0 or 1, so at most two per entity, and onInvite resets it when a different entity is
     * chosen.
     */
    var showToast:Int = 0
    // SuperCam 工具类
    private val superCamUtil = SuperCamUtil()
    private val mAnimojiEntityBox: Box<AnimojiEntity> = ObjectBox.boxStore.boxFor(AnimojiEntity::class.java)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Guarded because the view can be created again for the same fragment instance, and
        // EventBus refuses to register a subscriber twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        return inflater.inflate(R.layout.fragment_animoji_layout, container, false)
    }

    override fun onDestroyView() {
        EventBus.getDefault().unregister(this)
        // Disposing pending loads here keeps their callbacks, which call requireView, from running
        // after the view is gone.
        mCompositeDisposable.clear()
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Loading starts only once the view exists, because initAnimojis reaches the progress bar
        // and grid through requireView.
        initAnimojis()
    }

    /**
     * 订阅状态改变
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSubscribeStateChangeEvent(subscribeStateChangeEvent: SubscribeStateChangeEvent) {
        // Reloads the full list from the repository rather than patching single rows.
        initAnimojis()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onOnRestoreChangeEvent(onRestoreChangeEvent: OnRestoreChangeEvent) {
        initAnimojis()
    }

    /**
     * 从数据库重新读取变更的Animoji，并刷新列表中对应的项
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAnimojiChangedEvent(animojiChangedEvent: AnimojiChangedEvent) {
        // With no subscribeOn, the ObjectBox query runs synchronously on the main thread where
        // this handler is delivered. If no row matches, nothing is emitted and the list stays as
        // it is.
        mCompositeDisposable.add(Observable.create<AnimojiEntity> {
            val animojiEntity = ObjectBox.boxStore.boxFor(AnimojiEntity::class.java).query()
                .equal(AnimojiEntity_.bundleName, animojiChangedEvent.bundleName).build()
                .findFirst()
            if (animojiEntity != null) {
                it.onNext(animojiEntity)
                it.onComplete()
            }
        }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { animojiEntity ->
                mAnimojiList.forEachIndexed { index, item ->
                    if (item is AnimojiEntity && item.bundleName == animojiChangedEvent.bundleName) {
                        // Every position with that bundleName is replaced and redrawn; the
                        // defaults are AnimojiEntity too, so they are matched by name the same
                        // way.
                        mAnimojiList[index] = animojiEntity
                        multiTypeAdapter.notifyItemChanged(index)
                    }
                }
            }, Consumer {
                it.printStackTrace()
            }))
    }


    /**
     * 初始化Animoji资源
     */
    private fun initAnimojis() {
        LogUtil.d("anymojiSucessInfo=anymojiSucessCountBean=initAnimojis")
        // Both the success and the error callback set it back to GONE.
        requireView().findViewById<ProgressBar>(R.id.animoji_loading_view).visibility = View.VISIBLE
        mCompositeDisposable.add(
            Observable.create<List<AnimojiEntity>> {
                // The Avatar category must exist even when a categoryId argument is given; if it
                // is missing, the stream errors and only the defaults are shown.
                val animojiCategory = AnimojiRepository().getAnimojiCategory("Avatar")
                if (animojiCategory == null) {
                    it.onError(java.lang.IllegalArgumentException())
                } else {
                    // A page of AnimojiFragmentPageAdapter loads the category it was given.
                    it.onNext(AnimojiRepository().getAnimojiEntities(arguments?.getString("categoryId") ?: animojiCategory.categoryId))
                    it.onComplete()
                }
            }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer {
                    requireView().findViewById<ProgressBar>(R.id.animoji_loading_view).visibility =
                        View.GONE

                    //加载数据时移除
                    if (mAnimojiList != null && mAnimojiList.size > 0) {
                        // The list is non-empty only after an earlier callback has created the
                        // adapter, so this guard keeps the lateinit adapter from being read on the
                        // first load.
                        mAnimojiList.clear()
                        multiTypeAdapter.notifyDataSetChanged()
                    }

                    // Cleared so a reload does not append to the previous load's filtered items.
                    mAnimojiLockTypeList.clear()
                    LogUtil.d("anymojiSucessInfo=anymojiSucessCountBean=it.siz" + it.size)
                    // 锁定类型为5且任务按钮未开启的Animoji不上架
                    if (!KeyValueUtil.getBoolean("anymoji_showTask")) {
                        // Example: fetched lockTypes [0, 5, 3] give [0, 3] when the
                        // anymoji_showTask flag is false, and all three when it is true.
                        it.forEach { item ->
                            if (item.lockType != 5) {
                                mAnimojiLockTypeList.add(item)
                            }
                        }
                    } else {
                        it.forEach { item ->
                            mAnimojiLockTypeList.add(item)
                        }
                    }
                    LogUtil.d(
                        "anymojiSucessInfo=anymojiSucessCountBean=mAnimojiLockTypeList" + mAnimojiLockTypeList.size
                    )

                    // Defaults go first, so the grid always starts with the three built-in items
                    // at positions 0 to 2.
                    mAnimojiList.addAll(createDefaultAnimoji())
                    mAnimojiList.addAll(mAnimojiLockTypeList)

                    val gridLayoutManager = GridLayoutManager(activity, 4)
                    requireView().findViewById<RecyclerView>(R.id.animoji_recyclerview).apply {
                        layoutManager = gridLayoutManager
                        setHasFixedSize(true)
                        isNestedScrollingEnabled = true
                    }
                    // A new adapter is created on every load and bound to the same backing list,
                    // replacing the one the RecyclerView held.
                    multiTypeAdapter = MultiTypeAdapter()
                    multiTypeAdapter.register(AnimojiEntity::class.java, AnimojiSingleViewBinder(this))
                    multiTypeAdapter.setItems(mAnimojiList)


                    // After the adapter is attached, the caching step below gets the unfiltered
                    // fetched list, so lockType 5 items hidden from the grid are still cached.
                    requireView().findViewById<RecyclerView>(R.id.animoji_recyclerview).adapter =
                        multiTypeAdapter

                    // -------------------- Cache & Show ------------------------------------------
                    // 停止缓存动图任务
                    superCamUtil.stop()
                    // 缓存展示的动图
                    superCamUtil.downloadAnimojis(it)
                }, Consumer {
                    // 加载动图失败时，加载默认动图
                    requireView().findViewById<ProgressBar>(R.id.animoji_loading_view).visibility =
                        View.GONE

                    //加载数据时移除
                    if (mAnimojiList != null && mAnimojiList.size > 0) {
                        // No notify is sent before clearing here, because the adapter is replaced
                        // a few lines below.
                        mAnimojiList.clear()
                    }

                    // On failure the grid holds only the three defaults, and nothing is cached.
                    mAnimojiList.addAll(createDefaultAnimoji())
                    val gridLayoutManager = GridLayoutManager(activity, 4)
                    requireView().findViewById<RecyclerView>(R.id.animoji_recyclerview).apply {
                        layoutManager = gridLayoutManager
                        setHasFixedSize(true)
                        isNestedScrollingEnabled = true
                    }
                    multiTypeAdapter = MultiTypeAdapter()
                    multiTypeAdapter.register(AnimojiEntity::class.java, AnimojiSingleViewBinder(this))
                    multiTypeAdapter.setItems(mAnimojiList)
                    requireView().findViewById<RecyclerView>(R.id.animoji_recyclerview).adapter =
                        multiTypeAdapter
                })
        )
    }


    /**
     * Builds the three built-in entries fresh on each call, all with id -1 and with image and
     * bundle paths under Constants.bundlePath/default; the id is what onAnimojiClick uses to skip
     * the database lookup.
     */
    private fun createDefaultAnimoji(): MutableList<AnimojiEntity> {
        val defaultList = mutableListOf<AnimojiEntity>()
        defaultList.add(
            AnimojiEntity(
                -1,
                "facemoji_rate_us",
                "",
                "${Constants.bundlePath}default/facemoji_rate_us.png",
                "",
                "${Constants.bundlePath}default/facemoji_rate_us.bundle",
                "",
                3,
                System.currentTimeMillis(),
                System.currentTimeMillis(),
                true,
                0,
                false,
                true,
                0
            )
        )
        defaultList.add(
            AnimojiEntity(
                -1,
                "facemoji_cow_Animoji",
                "",
                "${Constants.bundlePath}default/facemoji_cow_Animoji.png",
                "",
                "${Constants.bundlePath}default/facemoji_cow_Animoji.bundle",
                "",
                0,
                System.currentTimeMillis(),
                System.currentTimeMillis(),
                true,
                0,
                false,
                true,
                0
            )
        )
        defaultList.add(
            AnimojiEntity(
                -1,
                "facemoji_hedgehog_Animoji",
                "",
                "${Constants.bundlePath}default/facemoji_hedgehog_Animoji.png",
                "",
                "${Constants.bundlePath}default/facemoji_hedgehog_Animoji.bundle",
                "",
                3,
                System.currentTimeMillis(),
                System.currentTimeMillis(),
                true,
                0,
                false,
                true,
                0
            )
        )
        return defaultList
    }

    // 记录可见状态，onResume 中据此决定是否刷新并缓存动图
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        Logger.d("isVisibleToUser = $isVisibleToUser")
        this.mIsVisibleToUser = isVisibleToUser
    }

    override fun onAnimojiClick(animojiEntity: AnimojiEntity) {
        Logger.d("animojiEntity json =${Gson().toJson(animojiEntity)}")
        // Every row is rebound right after the selected name changes.
        AnymojiApplication.selectedSingleBundleName=animojiEntity.bundleName
        multiTypeAdapter.notifyDataSetChanged()
        // Id -1 marks the built-in defaults, which are not stored in ObjectBox, so their Effect is
        // built straight from localBundlePath and always passes 1 where database items pass a
        // value based on multiFace.
        if (animojiEntity.id == -1L)     {
            val effect = Effect(
                animojiEntity.bundleName,
                0, animojiEntity.localBundlePath,
                1,
                8,
                0
            )
            AnymojiApplication.avatarSingleEffect = effect
            EventBus.getDefault().post(
                EffectChangedEvent(
                    1,
                    effect
                )
            )
        }else{
            // Stored items are read again by bundleName on an IO thread so the current
            // localBundlePath is used; findFirst is asserted non-null, and a null path or missing
            // file ends in the error callback, which only logs.
            Observable.create<AnimojiEntity> {
                val animojiEntity =
                    ObjectBox.boxStore.boxFor(AnimojiEntity::class.java).query()
                        .equal(AnimojiEntity_.bundleName, animojiEntity.bundleName).build().findFirst()!!
                if (animojiEntity.localBundlePath!=null && File(animojiEntity.localBundlePath).exists()){
                    Logger.d("文件存在无需下载")
                    // 从ObjectBox中取出数据
                    it.onNext(animojiEntity)
                    it.onComplete()
                }else{
                    //  下载或者解压出错
                    it.onError(IllegalArgumentException("下载失败"))
                }
            }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer {
                    // Same Effect shape as for defaults except the fourth argument: 4 when the
                    // entity is multiFace, 1 otherwise. It is stored in avatarSingleEffect and
                    // posted as an EffectChangedEvent, the same as for defaults.
                    val effect = Effect(
                        it.bundleName, 0, it.localBundlePath,
                        if (it.multiFace) 4 else 1,
                        8,
                        0
                    )
                    AnymojiApplication.avatarSingleEffect = effect
                    EventBus.getDefault().post(
                        EffectChangedEvent(
                            1,
                            effect
                        )
                    )
                }, Consumer {
                    Logger.d("下载失败")
                    it.printStackTrace()
                })
        }
    }

    override fun onFeedbackClick() {
        // Taps that FastClickUtil counts as too quick are dropped, so a burst of taps opens the
        // store page only once.
        if(FastClickUtil.isNotFastClick()){
            // Opens the app's Google Play listing with a plain ACTION_VIEW intent.
            val uri = Uri.parse("https://play.google.com/store/apps/details?id=com.solvera.anymoji")
            startActivity(Intent("android.intent.action.VIEW", uri))
        }
    }

    /**
     * 打开订阅页面
     */
    override fun onSubscribe(animojiEntity: AnimojiEntity) {
        AnymojiApplication.mFrom = FlurryUtil.VALUE_FROM_SINGLE
        // The tapped bundleName is saved under purchase_lens before the subscription screen opens,
        // and mFrom records that this page started the purchase.
        KeyValueUtil.put("purchase_lens", animojiEntity.bundleName)
        val intent = Intent(activity, SubscriptionActivity::class.java).apply {
            putExtra("com.nixi.anymoji.subscription.FROM", "com.nixi.anymoji.subscription.FROM_LENS")
        }
        // Started from the fragment with request code 1001, followed by a bottom slide-in
        // transition on the host activity.
        startActivityForResult(intent, 1001)
        activity?.overridePendingTransition(R.anim.bottom_in, R.anim.bottom_silent)
    }

    override fun onInvite(animojiEntity: AnimojiEntity) {
        // Compared with !=, which means equals, so reopening the dialog for the same entity keeps
        // the toast count, while another entity restarts it at 0.
        if (animojiEntity!=mAnimojiEntity){
            showToast = 0
        }
        this.mAnimojiEntity = animojiEntity
        // Type 0 tags the dialog as coming from this page; OnInviteEvents and onResume act only
        // while the key is still 0, and resetInviteStatus sets it to -1 once unlocked.
        KeyValueUtil.put("InviteDialogType", 0)
        //显示邀请dialog
        activity?.supportFragmentManager?.let{
            InviteDialogFragment().show(it, "InviteDialogFragment")
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun OnInviteEvents(onInviteEvent: OnInviteEvent) {
        // EventBus delivers this event to every registered subscriber, so the shared
        // InviteDialogType key decides whether this fragment sends the SMS.
        if (KeyValueUtil.getInt("InviteDialogType") == 0) {
            Logger.d("invite friend m2" + (mAnimojiEntity!!.bundleName))
            // The invite is counted before the SMS app opens, whether or not a message is actually
            // sent.
            resetInviteStatus(this.mAnimojiEntity!!)
            val smsIntent = Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"))
            // Body choice: a null key or "A" uses s_resinvite_a, "B" uses s_resinvite_b, and any
            // other value leaves the body empty.
            if (KeyValueUtil.getString("resinvite_copywriting") == null) {
                smsIntent.putExtra("sms_body", resources.getString(R.string.s_resinvite_a))
            } else {
                if (KeyValueUtil.getString("resinvite_copywriting").equals("A")) {
                    smsIntent.putExtra("sms_body", resources.getString(R.string.s_resinvite_a))
                } else if (KeyValueUtil.getString("resinvite_copywriting").equals("B")) {
                    smsIntent.putExtra("sms_body", resources.getString(R.string.s_resinvite_b))
                }
            }
            smsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Launched through the host activity with request code 1021 and
            // FLAG_ACTIVITY_NEW_TASK, so the result goes to the activity, not this fragment.
            activity!!.startActivityForResult(smsIntent, 1021)
        }
    }

    /**
     * Adds one to a counter kept in KeyValueUtil under the bundleName and acts on reaching two:
     * the first invite (0 to 1) only logs, the second (1 to 2) sets InviteDialogType to -1, writes
     * lockType 6 to the stored row and reloads the grid. A row with that bundleName must exist,
     * and mAnimojiEntity must be set.
     */
    fun resetInviteStatus(animojiEntity: AnimojiEntity) {
        KeyValueUtil.put(
                animojiEntity.bundleName,
                KeyValueUtil.getInt(animojiEntity.bundleName) + 1
        )
        Logger.d("invite friend m4" + KeyValueUtil.getInt(animojiEntity.bundleName))
        if (KeyValueUtil.getInt(animojiEntity.bundleName) >= 2) {
            KeyValueUtil.put("InviteDialogType", -1)
            //更新数据库，lockType设置成6
            val resourceModel = ObjectBox.boxStore.boxFor(
                AnimojiEntity::class.java
            ).query()
                .equal(AnimojiEntity_.bundleName, animojiEntity.bundleName).build().findFirst()
            Logger.d("invite friend m5" + mAnimojiEntity!!.bundleName)
            resourceModel!!.lockType = 6
            ObjectBox.boxStore.boxFor(AnimojiEntity::class.java).put(resourceModel)
            //显示已解锁
            initAnimojis()
            Logger.d("invite friend m6" + mAnimojiEntity!!.bundleName)
        }
    }

    override fun onResume() {
        super.onResume()
        Logger.d("invite friend onresum1")
        // Refreshes only while setUserVisibleHint last reported true, so hidden pages in the pager
        // do not restart caching.
        if (mIsVisibleToUser) {
            if (mAnimojiList!=null&&mAnimojiList.isNotEmpty()){
                multiTypeAdapter.notifyDataSetChanged()

                // Keeps only the AnimojiEntity items to get the list type downloadAnimojis takes;
                // this is the displayed list, so unlike a fresh load the lockType 5 items hidden
                // from the grid are not cached here.
                val dataList = mutableListOf<AnimojiEntity>()
                mAnimojiList.forEach {
                    if (it is AnimojiEntity){
                        dataList.add(it)
                    }
                }
                // -------------------- Cache & Show ------------------------------------------
                // 停止缓存动图任务
                superCamUtil.stop()
                // 缓存展示的动图
                superCamUtil.downloadAnimojis(dataList)
            }
        }

        // On return from the SMS app, if the dialog type is still 0 and this entity's counter is
        // below 3, the invite counts as failed and a toast is shown. Example: after one invite the
        // counter is 1 and the type is 0, so the resumes with showToast at 0 and at 1 each show
        // the toast and later resumes do not.
        if (mAnimojiEntity != null) {
            Logger.d("invite friend onresum2" + KeyValueUtil.getInt(mAnimojiEntity!!.bundleName))
            if (KeyValueUtil.getInt("InviteDialogType") == 0) {
                if (KeyValueUtil.getInt(mAnimojiEntity!!.bundleName) < 3) {
                    // 没邀请成功
                    Logger.d("invite friend onresum3" + showToast)
                    if (showToast <= 1) {
                        Logger.d("invite friend onresum444444" + mAnimojiEntity!!.bundleName)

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
}
