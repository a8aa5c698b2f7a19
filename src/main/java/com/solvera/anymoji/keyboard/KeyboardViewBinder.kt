/*
 * Binds each AnimojiEntity into a keyboard grid cell for a multitype RecyclerView adapter,
 * choosing a lock badge from the stored subscription flag and the item's lockType and highlighting
 * the cell whose bundle name matches the keyboard's selected one. A tap is accepted only after
 * Fresco has finished loading the cell's image. The controller listener then records the cell's
 * position in imagesMap and installs a click handler that routes the tap to one of the
 * AnimojiClickListener callbacks. isPurchased and imagesMap are shared by every holder this binder
 * binds.
 */
package com.solvera.anymoji.keyboard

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
import com.facebook.drawee.generic.GenericDraweeHierarchy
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

class KeyboardViewBinder constructor(
    val animojiClickListener: AnimojiClickListener
) : ItemViewBinder<AnimojiEntity, KeyboardViewBinder.ViewHolder>() {

    /**
     * Read once at construction, then read again on every bind. Click handlers read this field
     * when tapped, so they see the value from the most recent bind of any item.
     */
    private var isPurchased = KeyValueUtil.getBoolean("has_subscribed")

    /**
     * Maps adapter position to bundle name for cells whose image has loaded. The click handler
     * only checks whether the position is a key here.
     */
    private val imagesMap = LinkedHashMap<Int, String>()

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        val view: View = inflater.inflate(R.layout.item_animoji, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, animoji: AnimojiEntity) {
        isPurchased = KeyValueUtil.getBoolean("has_subscribed")
        if (isPurchased) {
            holder.subscribeView.visibility = View.GONE
        } else {
            // lock types: 4 = subscribe, 3 = ad, 1 = invite
            if (animoji.lockType == 4) {
                holder.subscribeView.visibility = View.VISIBLE
                holder.subscribeView.setImageResource(R.drawable.supercam_cam_icon_subscribe_s)
            } else if (animoji.lockType == 3) {
                // The ad badge appears only once the item is more than 24 hours old (86,400,000
                // ms). For example, an item created 25 hours ago gives 90,000,000 ms, so the badge
                // shows. An item created 2 hours ago gives 7,200,000 ms, so the badge is hidden.
                if (System.currentTimeMillis() - animoji.createdAt > 24L * 60L * 60L * 1000L) {
                    holder.subscribeView.visibility = View.VISIBLE
                    holder.subscribeView.setImageResource(R.drawable.supercam_cam_icon_ad)
                } else {
                    holder.subscribeView.visibility = View.GONE
                }
            } else if (animoji.lockType == 1) {
                holder.subscribeView.visibility = View.VISIBLE
                holder.subscribeView.setImageResource(R.drawable.supercam_cam_icon_invite_s)
            } else {
                holder.subscribeView.visibility = View.GONE
            }
        }
        // An item with no local bundle path shows the app's default icon on the normal background
        // and takes no taps, because no load listener is attached to it.
        if (animoji.localBundlePath == null) {
            holder.voiceView.visibility = View.GONE
            holder.itemView.setOnClickListener(null)
            val uri = Uri.parse("res://${holder.itemView.context.packageName}/${R.drawable.animoji_default_icon}")
            holder.animojiView.setImageURI(uri, holder.itemView.context)
            holder.backGroundLayout.setBackgroundResource(R.drawable.animoji_normal_bg)
        } else {
            if (animoji.bundleName == AnymojiApplication.keyboardSelectedBundleName) {
                holder.backGroundLayout.setBackgroundResource(R.drawable.animoji_background_yellow_selected_bg)
            } else {
                holder.backGroundLayout.setBackgroundResource(R.drawable.animoji_background_normal_bg)
            }

            // The placeholder and failure images and the 8dp rounded corners are set again on
            // every bind. Assigning the hierarchy back applies these settings to the view.
            val hierarchy: GenericDraweeHierarchy =
                holder.animojiView.hierarchy
            hierarchy.setFailureImage(R.drawable.anymoji_icon_default)
            hierarchy.setPlaceholderImage(R.drawable.anymoji_icon_default)
            hierarchy.roundingParams = RoundingParams.fromCornersRadius(holder.itemView.resources.getDimension(R.dimen.dimen_8dp))
            holder.animojiView.hierarchy = hierarchy

            holder.voiceView.visibility = View.GONE
            // A recycled holder takes no taps for the item it showed before; the new image's load
            // sets the listener.
            holder.itemView.setOnClickListener(null)

            val listener = object : BaseControllerListener<ImageInfo?>() {
                override fun onFinalImageSet(
                    id: String,
                    imageInfo: ImageInfo?,
                    animatable: Animatable?
                ) {
                    super.onFinalImageSet(id, imageInfo, animatable)
                    // With no image info there is nothing to tap, so the cell stays without a
                    // click handler.
                    if (imageInfo == null) {
                        holder.itemView.setOnClickListener(null)
                        return
                    }
                    // remember which positions have a loaded image
                    imagesMap[holder.adapterPosition] = animoji.bundleName
                    if (animoji.type == 1 || animoji.type == 2) {
                        holder.voiceView.visibility = View.GONE
                    } else {
                        holder.voiceView.visibility = View.GONE
                    }
                    holder.itemView.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View) {
                            // Taps are handled only when FastClickUtil.isNotFastClick() returns
                            // true. Otherwise the tap is ignored.
                            if (FastClickUtil.isNotFastClick()) {
                                // A tap on a position that never finished loading an image is
                                // dropped.
                                if (!imagesMap.containsKey(holder.adapterPosition)) {
                                    return
                                }

                                // Subscribers skip every lock check and always get onAnimojiClick.
                                if (isPurchased) {
                                    animojiClickListener.onAnimojiClick(animoji)
                                    return
                                }

                                // Non-subscribers are routed by lock type. Type 4 goes to
                                // onSubscribe and type 1 goes to onInvite. Type 3 and all other
                                // types go straight to onAnimojiClick, whether or not the ad badge
                                // is showing.
                                if (animoji.lockType == 4) {
                                    animojiClickListener.onSubscribe(animoji)
                                } else if (animoji.lockType == 3) {
                                    animojiClickListener.onAnimojiClick(animoji)
                                } else if (animoji.lockType == 1) {
                                    animojiClickListener.onInvite(animoji)
                                } else {
                                    animojiClickListener.onAnimojiClick(animoji)
                                }
                            }
                        }
                    })
                }

                // After a failed load the cell has no click handler, so it takes no taps until a
                // later bind loads an image.
                override fun onFailure(id: String, throwable: Throwable?) {
                    super.onFailure(id, throwable)
                    throwable?.printStackTrace()
                    holder.itemView.setOnClickListener(null)
                }

            }

            Logger.d("keyboard bundleName=${animoji.bundleName}")
            // These two bundle names load a PNG from the default folder under
            // Constants.bundlePath. All other items load from their icon URI. Every branch
            // attaches the same listener, so tap handling works the same way whatever the image
            // source.
            if (animoji.bundleName == "facemoji_cow_Animoji") {
                val imagePath = Constants.bundlePath + "default/facemoji_cow_Animoji.png"
                val controller = Fresco.newDraweeControllerBuilder()
                    .setUri(Uri.fromFile(File(imagePath)))
                    .build()
                controller.addControllerListener(listener)
                holder.animojiView.controller = controller
            } else if (animoji.bundleName == "facemoji_hedgehog_Animoji") {
                val imagePath = Constants.bundlePath + "default/facemoji_hedgehog_Animoji.png"
                val controller = Fresco.newDraweeControllerBuilder()
                    .setUri(Uri.fromFile(File(imagePath)))
                    .build()
                controller.addControllerListener(listener)
                holder.animojiView.controller = controller
            } else {
                val controller = Fresco.newDraweeControllerBuilder()
                    .setUri(Uri.parse(animoji.icon))
                    .build()
                controller.addControllerListener(listener)
                holder.animojiView.controller = controller
            }

        }
    }

    /**
     * Caches the cell's background layout, image view, lock badge and voice badge, so the views
     * are looked up only when the holder is created.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val backGroundLayout = itemView.findViewById<RelativeLayout>(R.id.animoji_background_view)
        val animojiView = itemView.findViewById<SimpleDraweeView>(R.id.animoji_view)
        val subscribeView: AppCompatImageView =
            itemView.findViewById(R.id.subscribe_image_view)
        val voiceView: AppCompatImageView =
            itemView.findViewById(R.id.voice_image_view)
    }

    /**
     * Callbacks the click handler chooses among, based on subscription state and lockType.
     */
    interface AnimojiClickListener {
        fun onSubscribe(animoji: AnimojiEntity)
        fun onInvite(animoji: AnimojiEntity)
        fun onAnimojiClick(animoji: AnimojiEntity)
    }

}
