/*
 * Shows a grid of avatar or live-photo effects for one category, filters it by name, and posts the
 * picked effect on EventBus before closing. The intent's TYPE extra sets mType, which picks the
 * category name, how bundle names are trimmed for search, and the event code sent on selection.
 * loadCategoies reads local categories on an io thread. If there are none, checkVersion and
 * getAnimojis fetch and store data and then call loadCategoies again. A matching category goes
 * through loadData into showAnimojiEntities, which rebuilds the adapter list and starts downloads.
 * Async work is collected in mCompositeDisposable, which onStop clears, and EventBus events either
 * reload the category or replace single entries.
 */
package com.solvera.anymoji.animoji

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.app.NotificationManagerCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.faceunity.entity.Effect
import com.google.gson.Gson
import com.solvera.anymoji.R
import com.solvera.anymoji.animoji.param.AnimojiJson
import com.solvera.anymoji.app.AnimojiDataManager
import com.solvera.anymoji.app.AnymojiApplication
import com.solvera.anymoji.app.ObjectBox
import com.solvera.anymoji.entity.AnimojiEntity
import com.solvera.anymoji.entity.AnimojiEntity_
import com.solvera.anymoji.main.EffectChangedEvent
import com.solvera.anymoji.main.InviteDialogFragment
import com.solvera.anymoji.main.OnInviteEvent
import com.solvera.anymoji.main.repository.AnimojiRepository
import com.solvera.anymoji.model.Feedbak
import com.solvera.anymoji.network.AnimojiNetwork
import com.solvera.anymoji.subscription.OnRestoreChangeEvent
import com.solvera.anymoji.subscription.SubscriptionActivity
import com.solvera.anymoji.utils.Constants
import com.solvera.anymoji.utils.FastClickUtil
import com.solvera.anymoji.utils.FullScreenUtils
import com.solvera.anymoji.utils.KeyValueUtil
import com.solvera.anymoji.utils.NetworkUtils
import com.solvera.anymoji.utils.SuperCamUtil
import com.solvera.anymoji.utils.ToastUtil
import com.orhanobut.logger.Logger

import io.objectbox.Box
import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.nio.charset.Charset

import me.drakeet.multitype.MultiTypeAdapter

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The view binders call back into this activity through the three listener interfaces for effect,
 * feedback and empty-result rows.
 */
class AnimojiActivity : AppCompatActivity(), AnimojiSingleViewBinder.AnimojiClickListener, FeedbackItemViewBinder.FeedbackListener, AnimojiEmptyViewBinder.AnimojiEmptyClickListener {
    /**
     * Cleared, not disposed, in onStop, so the container stays usable and later loads can still be
     * added to it.
     */
    private val mCompositeDisposable = CompositeDisposable()
    /**
     * Overwritten in onCreate from the TYPE extra and compared only against AVATER_TYPE and
     * LIVE_PHOTO.
     */
    private var mType: String = AVATER_TYPE
    /**
     * The adapter's list for the full category: an optional default avatar, the entities, then one
     * trailing Feedbak row; its identity is checked in onAnimojiChangedEvent.
     */
    private var mAnimojiList: MutableList<Any> = mutableListOf()
    /**
     * The search source: entities plus the default avatar for the avatar type, with no Feedbak
     * row.
     */
    private var mAnimojiEntityList = mutableListOf<AnimojiEntity>()
    /**
     * Assigned only in showAnimojiEntities, so search, clicks and change events depend on a
     * category having been shown first.
     */
    private lateinit var multiTypeAdapter: MultiTypeAdapter
    /**
     * Holds the entity from onInvite until OnInviteEvents reads it.
     */
    private var mAnimojiEntity: AnimojiEntity? = null
    private var openInviteDialog: InviteDialogFragment? = null
    /**
     * Opened when the activity is constructed; both lookups query it by bundleName.
     */
    private val mAnimojiEntityBox: Box<AnimojiEntity> = ObjectBox.boxStore.boxFor(AnimojiEntity::class.java)
    /**
     * Stays null until loadCategoies finds a matching category, so every reload path skips while
     * it is null.
     */
    private var mCategoryId: String? = null
    /**
     * One instance per activity; each download batch calls stop() before downloadAnimojis.
     */
    private val superCamUtil = SuperCamUtil()

    companion object {
        // Intent extra key whose value is expected to be AVATER_TYPE or LIVE_PHOTO.
        const val TYPE = "com.nixi.anymoji.animoji.TYPE"
        const val AVATER_TYPE = "com.nixi.anymoji.animoji.AVATER_TYPE"
        const val LIVE_PHOTO = "com.nixi.anymoji.animoji.LIVE_PHOTO"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        // The guard keeps EventBus from registering the activity twice; onDestroy unregisters it.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        setContentView(R.layout.activity_animoji)
        FullScreenUtils.fullScreen(this)
        findViewById<FrameLayout>(R.id.animoji_main_layout).setBackgroundColor(Color.parseColor("#000000"))
        AnimojiDataManager.stop()
        // Read before initData, because loadCategoies branches on mType.
        mType = intent.getStringExtra(TYPE)
        findViewById<RelativeLayout>(R.id.search_layout).visibility = View.VISIBLE
        initData()
        findViewById<AppCompatEditText>(R.id.animoji_search_edit_view).setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // Returning false for other actions or an empty key leaves the editor's default
                // handling in place.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    val key = findViewById<AppCompatEditText>(R.id.animoji_search_edit_view).text.toString().trim()
                    if (key.isNotEmpty()) {
                        searchByKeyWords(key)
                        return true
                    }
                }
                return false
            }

        })
        findViewById<AppCompatEditText>(R.id.animoji_search_edit_view).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            // When the field becomes empty, the full category is reloaded, which replaces any
            // search results shown.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                s?.let {
                    if (it.isNotEmpty()) {
                        findViewById<AppCompatImageView>(R.id.search_edit_clear_view).visibility = View.VISIBLE
                    } else {
                        findViewById<AppCompatImageView>(R.id.search_edit_clear_view).visibility = View.GONE
                        if (mCategoryId != null) {
                            loadData(mCategoryId!!)
                        }
                    }
                }
            }

        })
        findViewById<AppCompatImageView>(R.id.search_edit_clear_view).setOnClickListener {
            findViewById<AppCompatEditText>(R.id.animoji_search_edit_view).setText("")
            findViewById<AppCompatImageView>(R.id.search_edit_clear_view).visibility = View.GONE
            if (mCategoryId != null) {
                loadData(mCategoryId!!)
            }
        }
        findViewById<AppCompatImageView>(R.id.cc_close_image_view).setOnClickListener {
            // FastClickUtil drops rapid repeated taps so only one finish runs.
            if (FastClickUtil.isNotFastClick()) {
                finish()
            }
        }

    }


    /**
     * Filters on an io thread with a case-sensitive substring match on the bundle name after its
     * type markers are removed. For example, "facemoji_cat_Animoji" becomes "cat" and matches the
     * key "ca", and "livephoto_sun" becomes "sun". Results replace the adapter items but leave
     * mAnimojiList alone. A search with no matches shows one EmptyAvatar row. If the copy is
     * empty, nothing is emitted and the adapter is unchanged.
     */
    private fun searchByKeyWords(key: String) {
        // A copy, as a reload refills mAnimojiEntityList on the main thread while the search runs.
        val animojiEntityList = mAnimojiEntityList.toList()
        mCompositeDisposable.add(Observable.create(ObservableOnSubscribe<MutableList<AnimojiEntity>> {
            if (animojiEntityList.isNotEmpty()) {
                val animojis = mutableListOf<AnimojiEntity>()
                animojiEntityList.forEach { animojiEntity ->
                    if (mType == AVATER_TYPE) {
                        val name = animojiEntity.bundleName.replace("facemoji_", "").replace("_Animoji", "")
                        Logger.d("name=$name")
                        if (name.contains(key)) {
                            animojis.add(animojiEntity)
                        }
                    } else {
                        val name = animojiEntity.bundleName.replace("livephoto_", "")
                        Logger.d("name=$name")
                        if (name.contains(key)) {
                            animojis.add(animojiEntity)
                        }
                    }
                }
                it.onNext(animojis)
                it.onComplete()
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({
            if (it.isNotEmpty()) {
                multiTypeAdapter.items = it
                findViewById<RecyclerView>(R.id.animoji_recyclerview).adapter = multiTypeAdapter
                multiTypeAdapter.notifyDataSetChanged()
            } else {
                // Clicking this single row opens RequestCelebrityDialogFragment through
                // onEmptyAvatarClick.
                val emptyData = listOf(EmptyAvatar())
                multiTypeAdapter.items = emptyData
                findViewById<RecyclerView>(R.id.animoji_recyclerview).adapter = multiTypeAdapter
                multiTypeAdapter.notifyDataSetChanged()
            }
        }, {
            Logger.e(it, "搜索失败")
        }))
    }

    /**
     * Refreshes the notification banner, since the setting may have changed while the app was in
     * the background, and restarts downloads for every entity in the list, including the default
     * avatar.
     */
    override fun onResume() {
        super.onResume()
        showNotificationLayout()
        if (mAnimojiList.isNotEmpty()) {
            val animojis = mutableListOf<AnimojiEntity>()
            mAnimojiList.forEach {
                if (it is AnimojiEntity) {
                    animojis.add(it)
                }
            }
            superCamUtil.stop()
            superCamUtil.downloadAnimojis(animojis)
        }
    }

    /**
     * Cancels pending category loads, searches and change lookups.
     */
    override fun onStop() {
        super.onStop()
        mCompositeDisposable.clear()
    }

    override fun onRestart() {
        super.onRestart()
        // A first load that onStop cancelled starts again.
        if (mAnimojiList.isEmpty()) {
            loadCategoies()
        }
    }

    /**
     * The banner is shown only while notifications are disabled for the app.
     */
    private fun showNotificationLayout() {
        if (NotificationManagerCompat.from(AnymojiApplication.instance).areNotificationsEnabled()) {
            findViewById<RelativeLayout>(R.id.enable_notification_layout).visibility = View.GONE
        } else {
            findViewById<RelativeLayout>(R.id.enable_notification_layout).visibility = View.VISIBLE
        }
    }

    override fun onEmptyAvatarClick() {
        val requestCelebrityDialogFragment = RequestCelebrityDialogFragment()
        requestCelebrityDialogFragment.show(supportFragmentManager,"RequestCelebrityDialogFragment")
    }

    private fun initData() {
        if (NotificationManagerCompat.from(AnymojiApplication.instance).areNotificationsEnabled()) {
            findViewById<RelativeLayout>(R.id.enable_notification_layout).visibility = View.GONE
        } else {
            findViewById<RelativeLayout>(R.id.enable_notification_layout).visibility = View.VISIBLE
        }

        // The counter goes up on every creation, and the dialog appears automatically only on the
        // second one. A stored 1 becomes 2 and shows it; a stored 2 becomes 3 and does not.
        val openLensUICount = KeyValueUtil.getInt("open_lens_ui_count") + 1
        if (openLensUICount == 2 && !NotificationManagerCompat.from(AnymojiApplication.instance).areNotificationsEnabled()) {
            val enableNotificationDialogFragment = EnableNotificationDialogFragment()
            enableNotificationDialogFragment.show(supportFragmentManager, "EnableNotificationDialogFragment")
        }
        KeyValueUtil.put("open_lens_ui_count", openLensUICount)
        findViewById<RelativeLayout>(R.id.enable_notification_layout).setOnClickListener {
            if (FastClickUtil.isNotFastClick()) {
                val enableNotificationDialogFragment = EnableNotificationDialogFragment()
                enableNotificationDialogFragment.show(supportFragmentManager, "EnableNotificationDialogFragment")
            }
        }
        loadCategoies()
    }

    /**
     * Local data comes first, and only an empty result reaches the network path. If categories
     * exist but none has the matching name, the spinner hides, mCategoryId stays null and nothing
     * loads.
     */
    private fun loadCategoies() {
        findViewById<ProgressBar>(R.id.animoji_loading_view).visibility = View.VISIBLE
        mCompositeDisposable.add(Observable.fromCallable { AnimojiRepository().animojiCategories }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({
            if (it.isNotEmpty()) {
                findViewById<ProgressBar>(R.id.animoji_loading_view).visibility = View.GONE
                // Load the first category matching the current type
                for (animojiCategoryEntity in it) {
                    // Names must match "Avatar" or "LivePhoto" exactly, and only the first match
                    // is used.
                    if (mType == AVATER_TYPE && animojiCategoryEntity.categoryName == "Avatar") {
                        mCategoryId = animojiCategoryEntity.categoryId
                        loadData(animojiCategoryEntity.categoryId)
                        break
                    } else if (mType == LIVE_PHOTO && animojiCategoryEntity.categoryName == "LivePhoto") {
                        mCategoryId = animojiCategoryEntity.categoryId
                        loadData(animojiCategoryEntity.categoryId)
                        break
                    }
                }
            } else {
                Logger.d("开始从网络请求数据")
                // Offline, the activity stops with a toast, because there is no local data to fall
                // back on.
                if (NetworkUtils.isConnected()) {
                    checkVersion()
                } else {
                    ToastUtil.showFailToast(this@AnimojiActivity, resources.getString(R.string.s_common_network_disconnected))
                    findViewById<ProgressBar>(R.id.animoji_loading_view).visibility = View.GONE
                }
            }
        }, {
            it.printStackTrace()
            findViewById<ProgressBar>(R.id.animoji_loading_view).visibility = View.GONE
            Logger.d("加载animoji 分类出错")
            ToastUtil.showFailToast(this@AnimojiActivity, "Something went wrong. Please retry later.")
        }))

    }

    /**
     * Rebuilds the current category from the repository after a subscription state change.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSubscribeStateChangeEvent(subscribeStateChangeEvent: SubscribeStateChangeEvent) {
        if (mCategoryId != null) {
            loadData(mCategoryId!!)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onOnRestoreChangeEvent(onRestoreChangeEvent: OnRestoreChangeEvent) {
        if (mCategoryId != null) {
            loadData(mCategoryId!!)
        }
    }

    /**
     * The slide-out transition applies to every finish, including the one after a selection.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.bottom_silent, R.anim.bottom_out)
    }

    /**
     * An empty result leaves the current list and the spinner as they are; errors are only
     * printed.
     */
    private fun loadData(categoryId: String) {
        mCompositeDisposable.add(Observable.fromCallable { AnimojiRepository().getAnimojiEntities(categoryId) }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({
            it.let { animojis ->
                if (animojis.isNotEmpty()) {
                    showAnimojiEntities(animojis)
                }
            }
        }, {
            it.printStackTrace()
        }))
    }

    /**
     * Rebuilds both lists and the adapter from scratch. With 7 entities of the avatar type,
     * mAnimojiList holds the default avatar, the 7 entities and the Feedbak row, 9 items in all.
     * Each call creates a new layout manager and a new adapter, which replaces whatever a search
     * had set.
     */
    fun showAnimojiEntities(animojis: List<AnimojiEntity>) {
        findViewById<ProgressBar>(R.id.animoji_loading_view).visibility = View.GONE
        mAnimojiEntityList.clear()
        // The old adapter is notified after the clear, while it still shows mAnimojiList, so it
        // does not keep stale positions.
        if (mAnimojiList.size > 0) {
            mAnimojiList.clear()
            multiTypeAdapter.notifyDataSetChanged()
        }
        if (mType == AVATER_TYPE) {
            // Built-in default avatar shown first in the list
            val defaultAvater = AnimojiEntity(-1L, "facemoji_default_Animoji", "none", Constants.bundlePath + "default/facemoji_default_Animoji.png", "none", Constants.bundlePath + "default/facemoji_default_Animoji.bundle", Constants.bundlePath + "default/facemoji_default_Animoji.json", 0, System.currentTimeMillis(), System.currentTimeMillis(), true, 0, true, true, 0)
            mAnimojiEntityList.add(defaultAvater)
            mAnimojiEntityList.addAll(animojis)
            mAnimojiList.add(defaultAvater)
        } else {
            mAnimojiEntityList.addAll(animojis)
        }
        mAnimojiList.addAll(animojis)
        mAnimojiList.add(Feedbak(null))
        val layoutManager = GridLayoutManager(this@AnimojiActivity, 4)
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // Only the last position, the Feedbak row, spans all 4 columns. With 9 items,
                // position 8 gets span 4 and the rest get 1.
                return if (mAnimojiList.size - 1 == position) 4 else 1
            }
        }
        findViewById<RecyclerView>(R.id.animoji_recyclerview).layoutManager = layoutManager
        findViewById<RecyclerView>(R.id.animoji_recyclerview).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.animoji_recyclerview).isNestedScrollingEnabled = true

        // searchByKeyWords reuses this instance, swapping its items in and out.
        multiTypeAdapter = MultiTypeAdapter()
        multiTypeAdapter.register(AnimojiEntity::class.java, AnimojiSingleViewBinder(this))
        multiTypeAdapter.register(Feedbak::class.java, FeedbackItemViewBinder(this))
        multiTypeAdapter.register(EmptyAvatar::class.java, AnimojiEmptyViewBinder(this))
        multiTypeAdapter.items = mAnimojiList
        findViewById<RecyclerView>(R.id.animoji_recyclerview).adapter = multiTypeAdapter
        // Downloads only this category's entities; the default avatar is not in animojis.
        superCamUtil.stop()
        superCamUtil.downloadAnimojis(animojis)
    }

    /**
     * Only code 200 with a remote version above the stored "new_last_update_version" leads to a
     * fetch. Otherwise the spinner hides with an error toast, since the caller got here because
     * there were no local categories.
     */
    fun checkVersion() {
        mCompositeDisposable.add(AnimojiNetwork.animojiApi.checkVersion().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({
            if (it.code == 200) {
                val localLastUpdateVersion = KeyValueUtil.getInt("new_last_update_version")
                if (localLastUpdateVersion < it.data.version) {
                    Logger.d("资源有更新")
                    getAnimojis(it.data.version)
                } else {
                    findViewById<ProgressBar>(R.id.animoji_loading_view).visibility = View.GONE
                    Logger.d("资源无更新")
                    ToastUtil.showFailToast(this@AnimojiActivity, "Something went wrong. Please retry later.")
                }
            } else {
                findViewById<ProgressBar>(R.id.animoji_loading_view).visibility = View.GONE
                ToastUtil.showFailToast(this@AnimojiActivity, "Something went wrong. Please retry later.")
            }
        }, {
            Logger.d("检测版本更新失败")
            it.printStackTrace()
            findViewById<ProgressBar>(R.id.animoji_loading_view).visibility = View.GONE
            ToastUtil.showFailToast(this@AnimojiActivity, "Something went wrong. Please retry later.")
        }))
    }

    /**
     * The map runs on the io thread, so updateLocalAnimojiEntitys writes the data before the main
     * thread reacts. The version is saved only after code 200, so a failed fetch is tried again
     * later. If the stored data still gives no categories, the next checkVersion finds the
     * versions equal and stops with a toast instead of fetching again.
     */
    fun getAnimojis(version: Int) {
        mCompositeDisposable.add(AnimojiNetwork.animojiApi.getAll().subscribeOn(Schedulers.io()).map {
            if (it.code == 200) {
                AnimojiRepository().updateLocalAnimojiEntitys(it.data)
            }
            it
        }.observeOn(AndroidSchedulers.mainThread()).subscribe({
            if (it.code == 200) {
                KeyValueUtil.put("new_last_update_version", version)
                loadCategoies()
            } else {
                findViewById<ProgressBar>(R.id.animoji_loading_view).visibility = View.GONE
                ToastUtil.showFailToast(this@AnimojiActivity, "Something went wrong. Please retry later.")
            }
        }, {
            it.printStackTrace()
            findViewById<ProgressBar>(R.id.animoji_loading_view).visibility = View.GONE
            Logger.d("获取资源失败")
            ToastUtil.showFailToast(this@AnimojiActivity, "Something went wrong. Please retry later.")
        }))
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAnimojiChangedEvent(animojiChangedEvent: AnimojiChangedEvent) {
        // With no subscribeOn, the query runs on the thread that subscribes, here main, because
        // the event is delivered in MAIN mode. If nothing is found, nothing is emitted.
        mCompositeDisposable.add(Observable.create(ObservableOnSubscribe<AnimojiEntity> {
            val entity = mAnimojiEntityBox.query().equal(AnimojiEntity_.bundleName, animojiChangedEvent.bundleName).build().findFirst()
            if (null != entity) {
                it.onNext(entity)
                it.onComplete()
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe({
            // Every entry with the same bundleName is replaced by the freshly queried entity.
            mAnimojiList.forEachIndexed { index, any ->
                if (any is AnimojiEntity && any.bundleName == animojiChangedEvent.bundleName) {
                    mAnimojiList[index] = it
                    // The index is the full list's, so it is notified only while the adapter shows
                    // that list and not search results.
                    if (multiTypeAdapter.items === mAnimojiList) multiTypeAdapter.notifyItemChanged(index)
                }
            }
        }, {
            it.printStackTrace()
        }))
    }

    /**
     * The default avatar (id -1) goes straight through. Any other effect needs a stored entity
     * whose local bundle file exists. A missing entity throws inside create, which RxJava routes
     * to the error handler, as it does a missing file, so the activity stays open. This
     * subscription is not added to mCompositeDisposable, so onStop does not cancel it.
     */
    override fun onAnimojiClick(animojiEntity: AnimojiEntity) {
        Logger.d("animojiEntity json =" + Gson().toJson(animojiEntity))
        multiTypeAdapter.notifyDataSetChanged()
        Observable.create(ObservableOnSubscribe<AnimojiEntity> {
            if (animojiEntity.id != null && animojiEntity.id == -1L) {
                it.onNext(animojiEntity)
                it.onComplete()
            } else {
                val entity: AnimojiEntity? = mAnimojiEntityBox.query().equal(AnimojiEntity_.bundleName, animojiEntity.bundleName).build().findFirst()
                when {
                    entity == null -> throw NullPointerException()
                    null != entity.localBundlePath && File(entity.localBundlePath!!).exists() -> {
                        Logger.d("文件存在无需下载")
                        it.onNext(entity)
                        it.onComplete()
                    }
                    else -> {
                        it.onError(IllegalArgumentException("下载失败"))
                    }
                }
            }

        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({
            // The avatar type also records selectedSingleBundleName and posts event code 1; live
            // photos post code 2. In both, the fourth Effect argument is 4 for multi-face entities
            // and 1 otherwise.
            if (mType == AVATER_TYPE) {
                AnymojiApplication.selectedSingleBundleName = it.bundleName
                val effect = Effect(it.bundleName, 0, it.localBundlePath, if (it.multiFace) 4 else 1, 8, 0)
                EventBus.getDefault().post(EffectChangedEvent(1, effect))
            } else {
                EventBus.getDefault().post(EffectChangedEvent(2, Effect(it.bundleName, 0, it.localBundlePath, if (it.multiFace) 4 else 1, 8, 0)))
            }
            finish()
        }, {
            Logger.d("下载失败")
            it.printStackTrace()
        })

    }

    /**
     * The entity is stored for OnInviteEvents, which uses it when an OnInviteEvent arrives.
     */
    override fun onInvite(animojiEntity: AnimojiEntity) {
        mAnimojiEntity = animojiEntity
        val inviteDialogFragment = InviteDialogFragment()
        inviteDialogFragment.show(supportFragmentManager, "InviteDialogFragment")
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun OnInviteEvents(onInviteEvent: OnInviteEvent) {
        // Depends on onInvite having set mAnimojiEntity first.
        Logger.d("invite friend m1" + mAnimojiEntity!!.bundleName)
        resetInviteStatus(mAnimojiEntity!!)
        val smsIntent = Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"))
        // A stored value of null or "A" uses the A text and "B" uses the B text; any other value
        // sends no body.
        if (KeyValueUtil.getString("resinvite_copywriting") == null) {
            smsIntent.putExtra("sms_body", resources.getString(R.string.s_resinvite_a))
        } else if (KeyValueUtil.getString("resinvite_copywriting") == "A") {
            smsIntent.putExtra("sms_body", resources.getString(R.string.s_resinvite_a))
        } else if (KeyValueUtil.getString("resinvite_copywriting") == "B") {
            smsIntent.putExtra("sms_body", resources.getString(R.string.s_resinvite_b))
        }
        smsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivityForResult(smsIntent, 1021)
    }

    /**
     * Only logs the stored int for the entity's bundleName; it does not change it.
     */
    fun resetInviteStatus(animojiEntity: AnimojiEntity) {
        Logger.d("invite friend m4" + KeyValueUtil.getInt(animojiEntity.bundleName))
    }

    /**
     * Opens a fixed store page through ACTION_VIEW, guarded against fast repeat clicks.
     */
    override fun onFeedbackClick() {
        if (FastClickUtil.isNotFastClick()) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.nixi.anymoji")))
        }
    }

    /**
     * Undoes the registration made in onCreate.
     */
    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    /**
     * Sizes the buffer from available(), reads once, decodes with the default charset and maps the
     * text to AnimojiJson with Gson; read errors are declared as IOException.
     */
    @Throws(IOException::class)
    private fun parseFileToJson(path: String): AnimojiJson {
        val file = File(path)
        val `in` = FileInputStream(file)
        val buffer = ByteArray(`in`.available())
        `in`.read(buffer)
        val result = String(buffer, Charset.defaultCharset())
        val animojiJson = Gson().fromJson(result, AnimojiJson::class.java)
        return animojiJson
    }

    /**
     * Saves the bundleName under "purchase_lens" before opening SubscriptionActivity with request
     * code 1001. The category reloads when a subscription or restore event arrives.
     */
    override fun onSubscribe(animojiEntity: AnimojiEntity) {
        KeyValueUtil.put("purchase_lens", animojiEntity.bundleName)
        val subscriptionIntent = Intent(this, SubscriptionActivity::class.java)
        subscriptionIntent.putExtra("com.nixi.anymoji.subscription.FROM", "com.nixi.anymoji.subscription.FROM_LENS")
        startActivityForResult(subscriptionIntent, 1001)
        overridePendingTransition(R.anim.bottom_in, R.anim.bottom_silent)
    }
}
