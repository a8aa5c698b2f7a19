/*
 * Binds background items in a multitype RecyclerView list, showing a lock badge, a selection mark
 * and a Fresco-loaded icon for each row. A row can only be tapped after its icon has loaded. On
 * that load, the controller listener records the row's position in imagesMap and installs a click
 * handler. The handler checks fast clicks, the recording flag and the lock rules again before
 * calling one of the AnimojiClickListener callbacks. Rows without localBundlePath show the default
 * icon and take no taps.
 */
package com.solvera.anymoji.animoji

import android.content.Context
import android.graphics.drawable.Animatable
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.controller.BaseControllerListener
import com.facebook.drawee.controller.ControllerListener
import com.facebook.drawee.generic.RoundingParams
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.image.ImageInfo
import com.solvera.anymoji.R
import com.solvera.anymoji.app.AnymojiApplication
import com.solvera.anymoji.entity.AnimojiEntity
import com.solvera.anymoji.utils.Constants
import com.solvera.anymoji.utils.FastClickUtil
import com.solvera.anymoji.utils.KeyValueUtil
import com.orhanobut.logger.Logger
import me.drakeet.multitype.ItemViewBinder
import java.io.File

class BackGroundViewBinder(private val animojiClickListener: AnimojiClickListener) : ItemViewBinder<AnimojiEntity, BackGroundViewBinder.ViewHolder>() {
    /**
     * Maps adapter positions to bundle names for rows whose icon finished loading, and clicks on
     * positions missing here are ignored. Entries are only ever added, so a position stays
     * recorded after its row is rebound to another item.
     */
    private val imagesMap: MutableMap<Int, String> = LinkedHashMap()
    /**
     * Read once from KeyValueUtil when the binder is created, and nothing in this class changes
     * it. While true, every row gets no badge and every tap goes straight to onAnimojiClick.
     */
    private var isPurchased = KeyValueUtil.getBoolean("has_subscribed")

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){
        val animojiView : SimpleDraweeView = itemView.findViewById(R.id.animoji_view)
        val subscribeView : AppCompatImageView = itemView.findViewById(R.id.subscribe_image_view)
        val selectedView : AppCompatImageView = itemView.findViewById(R.id.background_selected_view)
    }

    /**
     * onSubscribe is called for lockType 4 and onInvite for lockType 1, but only while isPurchased
     * is false. Every other tap that gets through calls onAnimojiClick.
     */
    interface AnimojiClickListener{
        fun onAnimojiClick(animojiEntity: AnimojiEntity)
        fun onInvite(animojiEntity: AnimojiEntity)
        fun onSubscribe(animojiEntity: AnimojiEntity)
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        val view = inflater.inflate(R.layout.item_background_animoji, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, animojiEntity: AnimojiEntity) {
        // 设置 lock icon (lockType: 4 订阅, 3 广告, 1 邀请)
        if (isPurchased) {
            holder.subscribeView.visibility = View.GONE
        } else {
            if (animojiEntity.lockType == 4) {
                holder.subscribeView.visibility = View.VISIBLE
                holder.subscribeView.setImageResource(R.drawable.supercam_cam_icon_subscribe_s)
            } else if (animojiEntity.lockType == 3) {
                // createdAt starts a 24-hour window of 86,400,000 ms. Inside that window the badge
                // is hidden, and the click handler below lets the tap select the item. For
                // example, an item created 10 hours ago has no badge and can be selected. An item
                // created 30 hours ago shows the ad badge. A gap of exactly 24 hours counts as
                // inside the window in both places.
                val adEndTime = animojiEntity.createdAt
                if (System.currentTimeMillis() - adEndTime > 24 * 60 * 60 * 1000) {
                    holder.subscribeView.visibility = View.VISIBLE
                    holder.subscribeView.setImageResource(R.drawable.supercam_cam_icon_ad)
                } else {
                    holder.subscribeView.visibility = View.GONE
                }
            } else if (animojiEntity.lockType == 1) {
                holder.subscribeView.visibility = View.VISIBLE
                holder.subscribeView.setImageResource(R.drawable.supercam_cam_icon_invite_s)
            } else {
                holder.subscribeView.visibility = View.GONE
            }
        }


        // Only rows with localBundlePath get the selection mark, the rounded icon and tap
        // handling. All other rows take the branch at the end.
        if (animojiEntity.localBundlePath != null) {
            // The row is marked when its bundleName equals the application-wide
            // selectedBackgroundName.
            if (animojiEntity.bundleName == AnymojiApplication.selectedBackgroundName) {
                holder.selectedView.visibility = View.VISIBLE
            } else {
                holder.selectedView.visibility = View.GONE
            }
            val hierarchy = holder.animojiView.hierarchy
            // The default icon serves as both the loading placeholder and the failure image, and
            // the corners are rounded by dimen_8dp.
            hierarchy.setFailureImage(R.drawable.anymoji_icon_default)
            hierarchy.setPlaceholderImage(R.drawable.anymoji_icon_default)
            hierarchy.roundingParams = RoundingParams.fromCornersRadius(holder.itemView.resources.getDimension(R.dimen.dimen_8dp))
            holder.animojiView.hierarchy = hierarchy
            // A recycled row takes no taps for the item it showed before; the new icon's load sets
            // the listener.
            holder.itemView.setOnClickListener(null)
            val controllerListener: ControllerListener<ImageInfo> = object : BaseControllerListener<ImageInfo>() {
                override fun onFinalImageSet(id: String?, imageInfo: ImageInfo?, animatable: Animatable?) {
                    super.onFinalImageSet(id, imageInfo, animatable)
                    // A final image that arrives without ImageInfo leaves the row untappable.
                    if (imageInfo == null) {
                        holder.itemView.setOnClickListener(null)
                        return
                    }
                    // The position is read when the image loads, not when the row is bound, so it
                    // is the holder's position at that moment.
                    imagesMap[holder.adapterPosition] = animojiEntity.bundleName
                    Logger.d("当前选中的位置是 position=" + holder.adapterPosition + " " + animojiEntity.bundleName + " 图标加载成功")

                    holder.itemView.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View?) {

                            Logger.d("当前选中的位置是 position=" + holder.adapterPosition)
                            // Taps for which FastClickUtil.isNotFastClick() returns false are
                            // dropped before any other check.
                            if (!FastClickUtil.isNotFastClick()) {
                                return
                            }
                            if (!imagesMap.containsKey(holder.adapterPosition)) {
                                return
                            }
                            // While a recording is running, taps select nothing.
                            if (AnymojiApplication.mIsRecording) {
                                return
                            }
                            if (isPurchased) {
                                animojiClickListener.onAnimojiClick(animojiEntity)
                            } else {
                                if (animojiEntity.lockType == 4) {
                                    animojiClickListener.onSubscribe(animojiEntity)
                                } else if (animojiEntity.lockType == 3) {
                                    val adEndTime = animojiEntity.createdAt
                                    // Once the window has passed, the tap ends with no callback.
                                    // This matches the ad badge shown at bind time.
                                    if (System.currentTimeMillis() - adEndTime <= 24 * 60 * 60 * 1000) {
                                        animojiClickListener.onAnimojiClick(animojiEntity)
                                    }
                                } else if (animojiEntity.lockType == 1) {
                                    animojiClickListener.onInvite(animojiEntity)
                                } else {
                                    animojiClickListener.onAnimojiClick(animojiEntity)
                                }
                            }
                        }
                    })
                }

                override fun onFailure(id: String?, throwable: Throwable?) {
                    super.onFailure(id, throwable)
                    throwable?.printStackTrace()
                    Logger.d("当前选中的位置是 position=" + holder.adapterPosition + " " + animojiEntity.bundleName + " 图标加载失败")
                    // A failed load also removes the tap handler, so a row whose icon failed
                    // cannot be selected.
                    holder.itemView.setOnClickListener(null)
                }
            }

            // The white colour background takes its icon from a fixed file under
            // Constants.bundlePath instead of the entity's icon URI. Both branches attach the same
            // listener.
            if (animojiEntity.bundleName == "bg_animoji_color_white") {
                val whiteBgPath = Constants.bundlePath + "default/bg_animoji_color_white.png"
                val controller = Fresco.newDraweeControllerBuilder().setUri(Uri.fromFile(File(whiteBgPath))).build()
                controller.addControllerListener(controllerListener)
                holder.animojiView.controller = controller
            } else {
                val controller = Fresco.newDraweeControllerBuilder().setUri(Uri.parse(animojiEntity.icon)).build()
                controller.addControllerListener(controllerListener)
                holder.animojiView.controller = controller
            }
        } else {
            holder.itemView.setOnClickListener(null)
            val context: Context = holder.itemView.context
            val uri: Uri = Uri.parse("res://" + context.packageName + "/" + R.drawable.anymoji_icon_default)
            holder.animojiView.setImageURI(uri, holder.itemView.context)
            // Rows without localBundlePath never show the selection mark, even if their name
            // matches the selected one.
            holder.selectedView.visibility = View.GONE
        }
    }

}
