/*
 * Runs a three-page guide by stacking all three page fragments in one container and showing one of
 * them while hiding the other two. After initView shows page one, showSecondFragment and
 * showThirdFragment move forward, and showSubscription leaves the guide. That exit goes to the
 * main screen if the stored has_subscribed flag is true, and to the subscription screen otherwise.
 * Back does nothing until showSubscription has run.
 */
package com.solvera.anymoji.subscription.newsubscription

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.solvera.anymoji.R
import com.solvera.anymoji.app.AnymojiApplication
import com.solvera.anymoji.main.MainActivity
import com.solvera.anymoji.subscription.SplashSubscriptionActivity
import com.solvera.anymoji.utils.FlurryUtil
import com.solvera.anymoji.utils.KeyValueUtil
import com.orhanobut.logger.Logger

class SubGuideActivity : AppCompatActivity() {

    /**
     * These stay null until initView sets them, and the page-switching methods dereference them
     * with !!, so they must only be called after onCreate.
     */
    private var fragment_a : SubVideoAFragment? = null
    private var fragment_b : SubVideoBFragment? = null
    private var fragment_c : SubVideoCFragment? = null

    /**
     * Only showSubscription sets this, so onBackPressed ignores Back until then.
     */
    private var mCanBack = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_guide_sub)

        initView()
    }

    /**
     * All three pages are added up front, then only the first is shown. Pages the fragment manager
     * restored after a recreation are reused instead of new ones.
     */
    private fun initView() {
        fragment_a = supportFragmentManager.findFragmentByTag("SubVideoAFragment") as SubVideoAFragment? ?: SubVideoAFragment().newInstance()
        addFragment(R.id.subguide_main_container, fragment_a!!)
        fragment_b = supportFragmentManager.findFragmentByTag("SubVideoBFragment") as SubVideoBFragment? ?: SubVideoBFragment().newInstance()
        addFragment(R.id.subguide_main_container, fragment_b!!)
        fragment_c = supportFragmentManager.findFragmentByTag("SubVideoCFragment") as SubVideoCFragment? ?: SubVideoCFragment().newInstance()
        addFragment(R.id.subguide_main_container, fragment_c!!)

        showFragment(fragment_a!!)
        hideFragment(fragment_b!!)
        hideFragment(fragment_c!!)
        FlurryUtil.logSplashShow("page1")
        Logger.d("SubVideo a show")

    }

    /**
     * The tag is the fragment's simple class name, which matches the tags initView looks up, so
     * pages are found again after the activity is recreated.
     */
    private fun addFragment(layout: Int, fragment: Fragment) {
        // This skips pages that were restored as already added, so the container never holds the
        // same fragment twice.
        if (!fragment.isAdded) {
            // This commits even after state has been saved, at the cost of the change possibly
            // being lost on restore.
            supportFragmentManager.beginTransaction().add(layout, fragment, fragment.javaClass.getSimpleName()).commitAllowingStateLoss()
        }
    }

    private fun hideFragment(fragment: Fragment) {
        // Each show or hide is committed as its own transaction.
        val transaction = supportFragmentManager.beginTransaction()
        transaction.hide(fragment).commitAllowingStateLoss()
    }

    private fun showFragment(fragment: Fragment) {
        val transaction = supportFragmentManager.beginTransaction()
        transaction.show(fragment).commitAllowingStateLoss()
    }

    /**
     * super is never called here, so while mCanBack is false the Back press is ignored and the
     * activity stays open.
     */
    override fun onBackPressed() {
        if (mCanBack) {
            // The same first-open flag is cleared on both routes to the main screen.
            KeyValueUtil.put("is_first_open_app", false)
            val intent = Intent(this, MainActivity::class.java)
            startActivity(intent)
            // Passing zero for both animation resources turns off the transition animation.
            overridePendingTransition(0, 0)
            finish()
        }
    }

    fun showSecondFragment() {
        // The outgoing page's onPause is called directly; the fragment manager still sees that
        // fragment as resumed, only hidden.
        fragment_a?.onPause()
        showFragment(fragment_b!!)
        hideFragment(fragment_a!!)
        hideFragment(fragment_c!!)
        FlurryUtil.logSplashShow("page2")
        Logger.d("SubVideo b show")
    }

    fun showThirdFragment() {
        fragment_b?.onPause()
        showFragment(fragment_c!!)
        hideFragment(fragment_a!!)
        hideFragment(fragment_b!!)
        FlurryUtil.logSplashShow("page3")
        Logger.d("SubVideo c show")
    }

    fun showSubscription() {
        fragment_c?.onPause()
        mCanBack = true
        // When the flag is true the user skips the purchase screen and goes to the main screen;
        // otherwise the subscription screen is launched with the guidance origin.
        if (KeyValueUtil.getBoolean("has_subscribed")) {
            KeyValueUtil.put("is_first_open_app", false)
            val intent = Intent(this, MainActivity::class.java)
            startActivity(intent)
            overridePendingTransition(0, 0)
            finish()
        } else {
            val intent = Intent(this, SplashSubscriptionActivity::class.java)
            intent.putExtra("com.nixi.anymoji.subscription.FROM", "com.nixi.anymoji.subscription.FROM_GUIDANCE")
            // The origin value is set on the application before the subscription screen starts, so
            // it is already there when that screen is created.
            AnymojiApplication.mFrom = FlurryUtil.VALUE_FROM_FIRST
            // If an instance of the target is already in the task, CLEAR_TOP removes the
            // activities above it.
            intent.flags =  Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
            overridePendingTransition(0, 0)
            finish()
        }
    }
}
