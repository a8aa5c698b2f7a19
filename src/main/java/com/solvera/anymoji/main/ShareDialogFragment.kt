/*
 * Shows a dialog that unlocks a filter either by subscribing or by sharing a filter image to
 * another app. The filter's key arrives in the arguments. The subscribe targets dismiss and open
 * SubscriptionActivity for a result, while a successful share stores true under that key through
 * subscribeFilter and dismisses. Every dismissal also reaches MainActivity.closeFilterDialog
 * through the listener set in onViewCreated. Each time the dialog starts, the window is dimmed and
 * its background made transparent.
 */
package com.solvera.anymoji.main

import android.content.Intent
import android.graphics.Paint
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.FileProvider
import androidx.fragment.app.DialogFragment

import com.facebook.drawee.generic.RoundingParams
import com.facebook.drawee.view.SimpleDraweeView
import com.faceunity.utils.Constant
import com.solvera.anymoji.R
import com.solvera.anymoji.app.AnymojiApplication
import com.solvera.anymoji.subscription.SubscriptionActivity
import com.solvera.anymoji.utils.DevUtil
import com.solvera.anymoji.utils.FastClickUtil
import com.solvera.anymoji.utils.KeyValueUtil
import com.solvera.anymoji.utils.ToastUtil

import io.reactivex.disposables.CompositeDisposable

import java.io.File

class ShareDialogFragment() : DialogFragment() {

    // Kept in the arguments, so the dialog survives being recreated by the fragment manager.
    constructor(style: Int, name: String, position: Int) : this() {
        arguments = Bundle().apply { putInt("style", style); putString("name", name); putInt("position", position) }
    }

    /**
     * Read from the arguments on each access; throws if the fragment has no arguments or no name,
     * as when built with the no-argument constructor alone.
     */
    private val name: String get() = requireArguments().getString("name")!!
    private val compositeDisposable = CompositeDisposable()
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Must come before the dialog's content is set, which DialogFragment does after
        // onCreateView returns.
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        return inflater.inflate(R.layout.fragment_share_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val paint = requireView().findViewById<AppCompatTextView>(R.id.share_text).paint
        // Assigning replaces every paint flag with underline alone, rather than adding underline
        // to the flags already set.
        paint.flags = Paint.UNDERLINE_TEXT_FLAG
        val params = RoundingParams.fromCornersRadius(resources.getDimension(R.dimen.radius_12))
        // Fresco takes the radii as top-left, top-right, bottom-right, bottom-left, so with
        // radius_12 = r this gives r, r, 0, 0: rounded top corners and square bottom corners on
        // the preview image.
        params.setCornersRadii(resources.getDimension(R.dimen.radius_12), resources.getDimension(R.dimen.radius_12), 0f, 0f)
        val hierarchy = requireView().findViewById<SimpleDraweeView>(R.id.share_image).hierarchy
        hierarchy.roundingParams = params
        requireView().findViewById<AppCompatTextView>(R.id.share_text).visibility = View.GONE
        // Opens SubscriptionActivity through the fragment with request code 1001, tags the source
        // as the filter screen and slides it in from the bottom; FastClickUtil drops a second tap
        // that comes too soon.
        requireView().findViewById<LinearLayout>(R.id.subscribe_layout).setOnClickListener { // 防止双击事件发生
            if (FastClickUtil.isNotFastClick) {
                dismiss()
                val mainActivity = activity as MainActivity
                val intent = Intent(activity, SubscriptionActivity::class.java)
                intent.putExtra("com.nixi.anymoji.subscription.FROM", "com.nixi.anymoji.subscription.FROM_FILTER")
                startActivityForResult(intent, 1001)
                mainActivity.overridePendingTransition(R.anim.bottom_in, R.anim.bottom_silent)
            }
        }
        // Same flow as subscribe_layout, on the separate subscribe_button.
        requireView().findViewById<AppCompatTextView>(R.id.subscribe_button).setOnClickListener { // 防止双击事件发生
            if (FastClickUtil.isNotFastClick) {
                dismiss()
                val mainActivity = activity as MainActivity
                val intent = Intent(activity, SubscriptionActivity::class.java)
                intent.putExtra("com.nixi.anymoji.subscription.FROM", "com.nixi.anymoji.subscription.FROM_FILTER")
                startActivityForResult(intent, 1001)
                mainActivity.overridePendingTransition(R.anim.bottom_in, R.anim.bottom_silent)
            }
        }
        requireView().findViewById<AppCompatTextView>(R.id.share_text).setOnClickListener { // 防止双击事件发生
            if (FastClickUtil.isNotFastClick) {
                shareToInstagram()
            }
        }
        // Runs on every dismissal, including those from the subscribe buttons and subscribeFilter;
        // the host must be a MainActivity or the cast throws. It replaces the fragment's own
        // listener, so it hands on to onDismiss, which removes the fragment after a back press or
        // an outside touch.
        dialog?.setOnDismissListener {
            onDismiss(it)
            val mainActivity = activity as MainActivity
            mainActivity.closeFilterDialog()
        }
    }

    /**
     * Sends the comic filter image to Instagram alone. On Android N and later the file goes out as
     * a FileProvider content URI with a read grant, since passing file URIs to other apps throws
     * there; older versions pass a plain file URI. resolveActivity returns null when no installed
     * activity accepts the intent, which leads to the not-installed toast. Otherwise the filter is
     * unlocked and the dialog dismissed before the chooser opens.
     */
    private fun shareToInstagram() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val intent = Intent(Intent.ACTION_SEND)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            val uri = FileProvider.getUriForFile(AnymojiApplication.instance!!, "com.solvera.anymoji.fileprovider", File(Constant.FILTER_PATH + "filter_comic.png"))
            intent.setPackage("com.instagram.android")
            intent.putExtra(Intent.EXTRA_STREAM, uri)
            // setDataAndType sets both at once, because setting data and type one after the other
            // would clear whichever was set first.
            intent.setDataAndType(uri, "image/*")
            if (intent.resolveActivity(activity!!.packageManager) != null) {
                subscribeFilter()
                startActivity(Intent.createChooser(intent, resources.getString(R.string.share)))
            } else {
                ToastUtil.showFailToast(activity, "Instagram Not Installed")
            }
        } else {
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "image/*"
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(File(Constant.FILTER_PATH + "filter_comic.png")))
            intent.setPackage("com.instagram.android")
            if (intent.resolveActivity(activity!!.packageManager) != null) {
                subscribeFilter()
                startActivity(Intent.createChooser(intent, resources.getString(R.string.share)))
            } else {
                ToastUtil.showFailToast(activity, "Instagram Not Installed")
            }
        }
    }

    /**
     * Same two-branch flow as shareToInstagram, but for the stand filter image and the Facebook
     * app, with only the MIME type set and the content URI carried in EXTRA_STREAM.
     */
    private fun shareToFaceBook() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val intent = Intent(Intent.ACTION_SEND)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            val uri = FileProvider.getUriForFile(AnymojiApplication.instance!!, "com.solvera.anymoji.fileprovider", File(Constant.FILTER_PATH + "filter_stand.png"))
            intent.type = "image/*"
            intent.setPackage("com.facebook.katana")
            intent.putExtra(Intent.EXTRA_STREAM, uri)
            if (intent.resolveActivity(activity!!.packageManager) != null) {
                subscribeFilter()
                startActivity(Intent.createChooser(intent, resources.getString(R.string.share)))
            } else {
                ToastUtil.showFailToast(activity, "无可操作的应用")
            }
        } else {
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "image/*"
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(File(Constant.FILTER_PATH + "filter_stand.png")))
            intent.setPackage("com.facebook.katana")
            if (intent.resolveActivity(activity!!.packageManager) != null) {
                subscribeFilter()
                startActivity(Intent.createChooser(intent, resources.getString(R.string.share)))
            } else {
                ToastUtil.showFailToast(activity, "无可操作的应用")
            }
        }
    }

    /**
     * Shares message.png with a prefilled sms_body built from the s_sms template, addressed to the
     * package DevUtil.mesagePackage names. When that package is null nothing is built and the
     * generic failure toast shows. The version split and the resolveActivity check follow
     * shareToInstagram.
     */
    private fun shareToMessage() {
        if (DevUtil.mesagePackage == null) {
            ToastUtil.showFailToast(activity, "无可操作的应用")
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val intent = Intent(Intent.ACTION_SEND)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            val uri = FileProvider.getUriForFile(AnymojiApplication.instance!!, "com.solvera.anymoji.fileprovider", File(Constant.FILTER_PATH + "message.png"))
            intent.type = "image/png"
            intent.putExtra("sms_body", String.format(resources.getString(R.string.s_sms), "https://www.app-site.example/"))
            intent.putExtra(Intent.EXTRA_STREAM, uri)
            intent.setPackage(DevUtil.mesagePackage)
            if (intent.resolveActivity(activity!!.packageManager) != null) {
                subscribeFilter()
                startActivity(Intent.createChooser(intent, resources.getString(R.string.share)))
            } else {
                ToastUtil.showFailToast(activity, "无可操作的应用")
            }
        } else {
            val intent = Intent(Intent.ACTION_SEND)
            intent.putExtra("sms_body", String.format(resources.getString(R.string.s_sms), "https://www.app-site.example/"))
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(File(Constant.FILTER_PATH + "message.png")))
            intent.type = "image/png"
            intent.setPackage(DevUtil.mesagePackage)
            if (intent.resolveActivity(activity!!.packageManager) != null) {
                subscribeFilter()
                startActivity(Intent.createChooser(intent, resources.getString(R.string.share)))
            } else {
                ToastUtil.showFailToast(activity, "无可操作的应用")
            }
        }
    }

    /**
     * Storing true under the filter's name is how a share counts as unlocking it. The share
     * methods call this before starting the chooser, so the flag is saved even if the user backs
     * out of the chooser.
     */
    private fun subscribeFilter() {
        KeyValueUtil.put(name, true)
        dismiss()
    }

    override fun onStart() {
        super.onStart()
        val attributes = dialog?.window?.attributes
        // A dim amount of 0.8 darkens the screen behind the dialog strongly. The attributes must
        // be set back on the window for the change to apply.
        attributes?.dimAmount = 0.8f
        dialog?.window?.attributes = attributes
        //取出背景修改其透明度
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // A transparent window background leaves only the inflated layout visible. From API 21
            // on, the getDrawable overload that takes a theme is used.
            dialog?.window?.setBackgroundDrawable(resources.getDrawable(R.drawable.transparent_drawable, null))
        } else {
            dialog?.window?.setBackgroundDrawable(resources.getDrawable(R.drawable.transparent_drawable))
        }
    }
}
