/*
 * Binds each AnimojiEntity to a RecyclerView cell for a multitype adapter. Each cell gets a lock
 * badge based on subscription state and lockType, a background showing whether the animoji is
 * among AnymojiApplication.mSelectedEffects, and an icon loaded through Fresco. An entity without
 * a localBundlePath is shown as a plain add cell that takes no taps. For the other cells, taps
 * become possible only after the icon loads: the Fresco listener records the cell's adapter
 * position in imagesMap and then installs the click handler, which passes the entity to one of the
 * AnimojiDoubleClickListener callbacks.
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
import com.facebook.drawee.controller.BaseControllerListener
import com.facebook.drawee.generic.RoundingParams
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.image.ImageInfo
import com.faceunity.entity.Effect
import com.solvera.anymoji.R
import com.solvera.anymoji.app.AnymojiApplication
import com.solvera.anymoji.entity.AnimojiEntity
import com.solvera.anymoji.utils.Constants
import com.solvera.anymoji.utils.FastClickUtil
import com.solvera.anymoji.utils.KeyValueUtil
import me.drakeet.multitype.ItemViewBinder
import java.io.File

class AnimojiDoubleViewBinder(private val animojiClickListener: AnimojiDoubleClickListener) :
    ItemViewBinder<AnimojiEntity, AnimojiDoubleViewBinder.ViewHolder>() {
    /**
     * This is read once, when the binder is constructed. A later change to the stored subscription
     * flag does not reach cells bound by this instance.
     */
    private var isPurchased = KeyValueUtil.getBoolean("has_subscribed")
    /**
     * Maps an adapter position to the bundle name whose icon finished loading there. The click
     * handler ignores any position without an entry.
     */
    val imagesMap = mutableMapOf<Int, String>()
    /**
     * A scratch copy of the selected effects, cleared and refilled on every bind, so it holds
     * nothing between binds.
     */
    private val list = mutableListOf<Effect>()
    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        val root: View = inflater.inflate(R.layout.item_animoji, parent, false)
        return ViewHolder(root)
    }

    override fun onBindViewHolder(holder: ViewHolder, animojiEntity: AnimojiEntity) {
        // Being subscribed hides every badge. Otherwise lockType chooses the badge: 4 shows
        // subscribe, 3 shows ad, 1 shows invite, and any other value shows none.
        if (isPurchased) {
            holder.subscribeView.visibility = View.GONE
        } else if (animojiEntity.lockType == 4) {
            holder.subscribeView.visibility = View.VISIBLE
            holder.subscribeView.setImageResource(R.drawable.supercam_cam_icon_subscribe_s)
        } else if (animojiEntity.lockType == 3) {
            // ad lock shows only after one day since creation
            if (System.currentTimeMillis() - animojiEntity.createdAt > 86400000L) {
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
        // A null path marks the add slot, which is handled in the else branch below.
        if (animojiEntity.localBundlePath != null) {
            list.clear()
            for (effect in AnymojiApplication.mSelectedEffects) {
                list.add(effect)
            }
            if (list.size > 1) {
                list.sortBy { it.position }
            }
            var isSelected = false
            var index = 0
            // The loop does not stop at the first match, so if several effects share the bundle
            // name, the last one in the sorted list, the one with the highest position, sets
            // index.
            for (effect in list) {
                if (effect.bundleName() == animojiEntity.bundleName) {
                    index = effect.position
                    isSelected = true
                }
            }
            if (isSelected) {
                // The parity of the position picks the colour: position 2 gets yellow, and
                // position 3 gets blue.
                if (index % 2 == 0) {
                    holder.backGroundLayout.setBackgroundResource(R.drawable.animoji_background_yellow_selected_bg)
                } else {
                    holder.backGroundLayout.setBackgroundResource(R.drawable.animoji_background_blue_selected_bg)
                }
            } else {
                holder.backGroundLayout.setBackgroundResource(R.drawable.animoji_background_normal_bg)
            }
            // The default icon covers both the loading and the failed state. Corners are rounded
            // by the 8dp dimension.
            val hierarchy = holder.animojiView.hierarchy
            hierarchy.setFailureImage(R.drawable.anymoji_icon_default)
            hierarchy.setPlaceholderImage(R.drawable.anymoji_icon_default)
            hierarchy.roundingParams =
                RoundingParams.fromCornersRadius(holder.itemView.resources.getDimension(R.dimen.dimen_8dp))
            holder.animojiView.hierarchy = hierarchy
            holder.voiceView.visibility = View.GONE
            // A recycled cell takes no taps for the item it showed before; the new image's load
            // sets the listener.
            holder.itemView.setOnClickListener(null)
            val baseControllerListener: BaseControllerListener<ImageInfo?> =
                object : BaseControllerListener<ImageInfo?>() {
                    override fun onFinalImageSet(
                        id: String?,
                        imageInfo: ImageInfo?,
                        anim: Animatable?
                    ) {
                        super.onFinalImageSet(id, imageInfo, anim)
                        // A final image with no info is treated like a failure, so the cell stays
                        // untappable.
                        if (imageInfo == null) {
                            holder.itemView.setOnClickListener(null)
                            return
                        }
                        // The key is the position at load time. The click handler checks the
                        // position at tap time, so a cell that has moved with no new load ignores
                        // taps.
                        imagesMap[holder.adapterPosition] = (animojiEntity.bundleName)
                        if (animojiEntity.type == 1 || animojiEntity.type == 2) {
                            holder.voiceView.visibility = View.GONE
                        } else {
                            holder.voiceView.visibility = View.GONE
                        }
                        holder.itemView.setOnClickListener {
                            if (FastClickUtil.isNotFastClick()) {
                                if (!imagesMap.containsKey(holder.adapterPosition)) {
                                    return@setOnClickListener
                                } else if (AnymojiApplication.mIsRecording) {
                                    return@setOnClickListener
                                }
                                // This mirrors the badge logic, except that lockType 3 always goes
                                // to onAnimojiClick, even within the first day when no ad badge is
                                // shown.
                                if (isPurchased) {
                                    animojiClickListener.onAnimojiClick(animojiEntity)
                                } else if (animojiEntity.lockType == 4) {
                                    animojiClickListener.onSubscribe(animojiEntity)
                                } else if (animojiEntity.lockType == 3) {
                                    animojiClickListener.onAnimojiClick(animojiEntity)
                                } else if (animojiEntity.lockType == 1) {
                                    animojiClickListener.onInvite(animojiEntity)
                                } else {
                                    animojiClickListener.onAnimojiClick(animojiEntity)
                                }
                            }
                        }
                    }

                    // A failed load removes the click handler, so only cells whose icon loaded can
                    // be tapped.
                    override fun onFailure(id: String?, throwable: Throwable?) {
                        super.onFailure(id, throwable)
                        throwable?.printStackTrace()
                        holder.itemView.setOnClickListener(null)
                    }
                }
            // These two bundle names load their icon from a png under Constants.bundlePath +
            // "default/". Every other entity loads its icon from the URI in its icon field.
            if (animojiEntity.bundleName == "facemoji_cow_Animoji") {
                val path =Constants.bundlePath + "default/facemoji_cow_Animoji.png"
                val controller = Fresco.newDraweeControllerBuilder()
                    .setUri(Uri.fromFile(File(path)))
                    .build()
                controller.addControllerListener(baseControllerListener)
                holder.animojiView.controller = controller
            } else if (animojiEntity.bundleName == "facemoji_hedgehog_Animoji") {
                val path =Constants.bundlePath + "default/facemoji_hedgehog_Animoji.png"
                val controller = Fresco.newDraweeControllerBuilder()
                    .setUri(Uri.fromFile(File(path)))
                    .build()
                controller.addControllerListener(baseControllerListener)
                holder.animojiView.controller = controller

            } else {

                val controller = Fresco.newDraweeControllerBuilder()
                    .setUri(Uri.parse(animojiEntity.icon))
                    .build()
                controller.addControllerListener(baseControllerListener)
                holder.animojiView.controller = controller
            }
        } else {
            holder.voiceView.visibility = View.GONE
            holder.itemView.setOnClickListener(null)
            val uri = Uri.parse("res://" + holder.itemView.context.packageName + "/" + R.drawable.animoji_icon_add)
            holder.animojiView.setImageURI(uri,holder.itemView.context)
            holder.backGroundLayout.setBackgroundResource(R.drawable.animoji_normal_bg)
        }
    }

    /**
     * Looks up the item_animoji child views once per holder, so each bind reuses them.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val backGroundLayout: RelativeLayout = itemView.findViewById(R.id.animoji_background_view)
        val animojiView:SimpleDraweeView = itemView.findViewById(R.id.animoji_view)
        val subscribeView: AppCompatImageView = itemView.findViewById(R.id.subscribe_image_view)
        val voiceView: AppCompatImageView = itemView.findViewById(R.id.voice_image_view)
    }

    /**
     * The binder calls onSubscribe for lockType 4 and onInvite for lockType 1, but only when the
     * user is not subscribed. Every other tap calls onAnimojiClick.
     */
    interface AnimojiDoubleClickListener {
        fun onAnimojiClick(animojiEntity: AnimojiEntity)
        fun onSubscribe(animojiEntity: AnimojiEntity)
        fun onInvite(animojiEntity: AnimojiEntity)
    }
}
