/*
 * Binds one animoji item of a multitype RecyclerView list to its card view: a lock badge, a
 * selection background, a rounded image loaded through Fresco, and a click handler. The badge and
 * the click route both depend on the subscription flag read at construction and on the entity's
 * lockType. The image loads asynchronously, and a controller listener attaches the click handler
 * only after the final image is set. That listener also records the position in imagesMap, which
 * the click handler checks before acting. Items without a local bundle path get a default icon and
 * no click handler.
 */
package com.solvera.anymoji.animoji

import android.graphics.drawable.Animatable
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView

import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.controller.AbstractDraweeController
import com.facebook.drawee.controller.BaseControllerListener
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

import java.io.File

import me.drakeet.multitype.ItemViewBinder

class AnimojiSingleViewBinder(private val animojiClickListener: AnimojiClickListener) : ItemViewBinder<AnimojiEntity, AnimojiSingleViewBinder.ViewHolder>() {

    /**
     * Read once when the binder is created, so every bind and click of this binder uses that
     * value.
     */
    private var isPurchased = KeyValueUtil.getBoolean("has_subscribed")

    /**
     * attachToRoot is false because the RecyclerView attaches the view itself; the parent is
     * passed only for layout params.
     */
    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        val view = inflater.inflate(R.layout.item_animoji, parent, false)
        return ViewHolder(view)
    }

    /**
     * The badge is chosen first and the image second, so the badge is set even for items that get
     * no click handler.
     */
    override fun onBindViewHolder(holder: ViewHolder, animojiEntity: AnimojiEntity) {
        if (isPurchased) {
            holder.subscribeView.visibility = View.GONE
        } else {
            // lockType 4 shows the subscribe badge, 3 the ad badge, and 1 the invite badge; any
            // other value hides the badge.
            if (animojiEntity.lockType == 4) {
                holder.subscribeView.visibility = View.VISIBLE
                holder.subscribeView.setImageResource(R.drawable.supercam_cam_icon_subscribe_s)
            } else if (animojiEntity.lockType == 3) {
                // The ad badge appears only once more than 86400000 ms (24 hours) have passed
                // since createdAt. For example, an item created 2 hours ago shows no badge.
                if (System.currentTimeMillis() - animojiEntity.createdAt > 86400000) {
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

        if (animojiEntity.localBundlePath != null) {
            // The rate-us item never gets the selected background, even when its bundle name
            // matches the selected one.
            if (animojiEntity.bundleName == AnymojiApplication.selectedSingleBundleName && animojiEntity.bundleName != "facemoji_rate_us") {
                holder.backGroundLayout.setBackgroundResource(R.drawable.animoji_background_yellow_selected_bg)
            } else {
                holder.backGroundLayout.setBackgroundResource(R.drawable.animoji_background_normal_bg)
            }
            val roundingParams: RoundingParams
            var controller: AbstractDraweeController<*, ImageInfo>
            val hierarchy = holder.animojiView.hierarchy
            hierarchy.setFailureImage(R.drawable.anymoji_icon_default)
            hierarchy.setPlaceholderImage(R.drawable.anymoji_icon_default)
            // Corners are rounded by the dimen_8dp value taken from the item's resources.
            roundingParams = RoundingParams.fromCornersRadius(holder.itemView.resources.getDimension(R.dimen.dimen_8dp))
            hierarchy.setRoundingParams(roundingParams)
            holder.animojiView.hierarchy = hierarchy


            holder.voiceView.visibility=View.GONE
            // The item becomes clickable only once its final image is set; until then, and after a
            // failed load or missing image info, it has no listener (a recycled holder drops the
            // one of the item it showed before).
            holder.itemView.setOnClickListener(null)
            // The listener captures this holder and entity, so callbacks act on whatever position
            // the holder has when they fire.
            val controllerListener = object : BaseControllerListener<ImageInfo>() {
                override fun onFinalImageSet(id: String?, imageInfo: ImageInfo?, animatable: Animatable?) {
                    super.onFinalImageSet(id, imageInfo, animatable)
                    // With no image info, the item stays unclickable and its position is not
                    // recorded.
                    if (imageInfo == null) {
                        holder.itemView.setOnClickListener(null)
                        return
                    }
                    // A click on this position is ignored unless an entry was stored here first.
                    imagesMap.put(holder.adapterPosition, animojiEntity.bundleName)
                    if (animojiEntity.type == 1 || animojiEntity.type == 2) {
                        holder.voiceView.visibility = View.GONE
                    } else {
                        holder.voiceView.visibility = View.GONE
                    }
                    holder.itemView.setOnClickListener {
                        Logger.d("当前选中的位置是 position=" + holder.adapterPosition)
                        // The click goes on only when FastClickUtil.isNotFastClick() returns true.
                        if (FastClickUtil.isNotFastClick()) {
                            if (!imagesMap.containsKey(holder.adapterPosition)) {
                                return@setOnClickListener
                            }
                            // Clicks are ignored while AnymojiApplication.mIsRecording is true.
                            if (AnymojiApplication.mIsRecording)
                                return@setOnClickListener

                            // With the subscription flag set, every lock type goes straight to
                            // onAnimojiClick. Otherwise the callback follows the same lockType
                            // mapping as the badge above, with lockType 3 and unknown types also
                            // going to onAnimojiClick.
                            if (isPurchased) {
                                animojiClickListener.onAnimojiClick(animojiEntity)
                            } else {
                                if (animojiEntity.lockType == 4) {
                                    animojiClickListener.onSubscribe(animojiEntity)
                                } else if (animojiEntity.lockType == 3) {
                                    //ad
                                    animojiClickListener.onAnimojiClick(animojiEntity)
                                } else if (animojiEntity.lockType == 1) {
                                    animojiClickListener.onInvite(animojiEntity)
                                } else {
                                    animojiClickListener.onAnimojiClick(animojiEntity)
                                }
                            }
                        }
                    }
                }

                // A failed load leaves the placeholder or failure image in place and the item
                // unclickable.
                override fun onFailure(id: String?, throwable: Throwable?) {
                    super.onFailure(id, throwable)
                    throwable?.printStackTrace()
                    holder.itemView.setOnClickListener(null)
                }
            }
            // Three bundle names load a bundled PNG from the default folder. For example,
            // "facemoji_cow_Animoji" resolves to Constants.bundlePath +
            // "default/facemoji_cow_Animoji.png". Every other entity loads its icon string as a
            // URI.
            if (animojiEntity.bundleName == "facemoji_cow_Animoji") {
                val defaultImagePath = Constants.bundlePath + "default/facemoji_cow_Animoji.png"
                // The cast gives the controller an ImageInfo type, so the typed
                // BaseControllerListener can be added to it.
                controller = Fresco.newDraweeControllerBuilder()
                        .setUri(Uri.fromFile(File(defaultImagePath)))
                        .build() as AbstractDraweeController<*, ImageInfo>
                controller.addControllerListener(controllerListener)
                holder.animojiView.controller = controller
            } else if (animojiEntity.bundleName == "facemoji_hedgehog_Animoji") {
                val defaultImagePath = Constants.bundlePath + "default/facemoji_hedgehog_Animoji.png"
                controller = Fresco.newDraweeControllerBuilder()
                        .setUri(Uri.fromFile(File(defaultImagePath)))
                        .build() as AbstractDraweeController<*, ImageInfo>
                controller.addControllerListener(controllerListener)
                holder.animojiView.controller = controller
            } else if (animojiEntity.bundleName == "facemoji_rate_us") {
                val defaultImagePath = Constants.bundlePath + "default/facemoji_rate_us.png"
                controller = Fresco.newDraweeControllerBuilder()
                        .setUri(Uri.fromFile(File(defaultImagePath)))
                        .build() as AbstractDraweeController<*, ImageInfo>
                controller.addControllerListener(controllerListener)
                holder.animojiView.controller = controller
            } else {
                controller = Fresco.newDraweeControllerBuilder()
                        .setUri(Uri.parse(animojiEntity.icon))
                        .build() as AbstractDraweeController<*, ImageInfo>
                controller.addControllerListener(controllerListener)
                holder.animojiView.controller = controller
            }
        } else {
            holder.voiceView.visibility = View.GONE
            holder.itemView.setOnClickListener(null)
            val uri = Uri.parse("res://" + holder.itemView.context.packageName + "/" + R.drawable.animoji_default_icon)
            holder.animojiView.setImageURI(uri,holder.itemView.context)
            holder.backGroundLayout.setBackgroundResource(R.drawable.animoji_normal_bg)
        }
    }

    /**
     * Maps adapter positions to bundle names and is filled only from onFinalImageSet.
     */
    private val imagesMap = mutableMapOf<Int, String>()

    /**
     * The binder calls one of these three callbacks per accepted click, chosen by the subscription
     * flag and lockType.
     */
    interface AnimojiClickListener {
        fun onAnimojiClick(animojiEntity: AnimojiEntity)
        fun onInvite(animojiEntity: AnimojiEntity)
        fun onSubscribe(animojiEntity: AnimojiEntity)
    }

    /**
     * Looks up its four child views once, when the holder is created, so binding does no view
     * lookups.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val backGroundLayout: RelativeLayout = itemView.findViewById(R.id.animoji_background_view)
        val animojiView: SimpleDraweeView = itemView.findViewById(R.id.animoji_view)
        val subscribeView: AppCompatImageView = itemView.findViewById(R.id.subscribe_image_view)
        val voiceView: AppCompatImageView = itemView.findViewById(R.id.voice_image_view)
    }

}
