/*
 * Binds each FilterEntity to a rounded thumbnail card in a horizontal list built with the
 * multitype library, highlighting one selected position and locking VIP entries for users without
 * a subscription. The subscription flag is read once from KeyValueUtil when the binder is built.
 * The selection is held in mSelectedPosition, which both setSelectedPosition and the item click
 * handler write. Taps are reported through OnFilterCartoonSelected. The binder never asks the
 * adapter to rebind, so a changed highlight appears only when the owner refreshes the items.
 */
package com.solvera.anymoji.main

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.facebook.drawee.generic.RoundingParams
import com.facebook.drawee.view.SimpleDraweeView
import com.solvera.anymoji.R
import com.solvera.anymoji.entity.FilterEntity
import com.solvera.anymoji.utils.FastClickUtil
import com.solvera.anymoji.utils.KeyValueUtil

import me.drakeet.multitype.ItemViewBinder

/**
 * total must match the item count, because the item at index total - 1 is the one given the
 * trailing margin.
 */
class CartoonFilterViewBinder(private val onFilterCartoonSelected: OnFilterCartoonSelected, private val total: Int) : ItemViewBinder<FilterEntity, CartoonFilterViewBinder.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val cartoonLayout: RelativeLayout = itemView.findViewById(R.id.cartoon_layout)
        val cartoonImageView: SimpleDraweeView = itemView.findViewById(R.id.cartoon_imageview)
        val cartoonNameView: AppCompatTextView = itemView.findViewById(R.id.cartoon_name)
        val subscribeView: AppCompatImageView = itemView.findViewById(R.id.subscribe_image_view)
    }

    /**
     * -1 leaves every item unselected until setSelectedPosition or a click stores a position.
     */
    private var mSelectedPosition = -1
    /**
     * Read only at construction, so a subscription made later is not seen by this binder instance.
     */
    private val isPurchased = KeyValueUtil.getBoolean("has_subscribed")

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        val view = inflater.inflate(R.layout.item_cartoon_filter, parent, false)
        return ViewHolder(view)
    }

    fun setSelectedPosition(position: Int) {
        mSelectedPosition = position
    }

    override fun onBindViewHolder(holder: ViewHolder, filterEntity: FilterEntity) {
        holder.cartoonNameView.text = filterEntity.name
        val params = (holder.itemView as RelativeLayout).layoutParams as RecyclerView.LayoutParams
        // The else branches reset margins to 0 because recycled holders could otherwise keep the
        // edge margin of another position; with total = 1 the single item gets both margins.
        if (holder.adapterPosition == 0) {
            params.leftMargin = holder.itemView.resources.getDimensionPixelOffset(R.dimen.dimen_24)
        } else {
            params.leftMargin = 0
        }
        if (holder.adapterPosition == total - 1) {
            params.rightMargin = holder.itemView.resources.getDimensionPixelOffset(R.dimen.dimen_24)
        } else {
            params.rightMargin = 0
        }
        val hierarchy = holder.cartoonImageView.hierarchy
        // The corner radius is reapplied and the hierarchy reassigned on every bind, so each
        // reused holder shows the rounded corners.
        hierarchy.roundingParams = RoundingParams.fromCornersRadius(holder.itemView.resources.getDimension(R.dimen.dimen_8dp))
        holder.cartoonImageView.hierarchy = hierarchy
        // Subscribed users see no badge, and any item can take the selected look. For others, VIP
        // items always show the badge on the transparent background, even when their position
        // equals mSelectedPosition.
        if (isPurchased) {
            holder.subscribeView.visibility = View.GONE
            // Unlike other selected positions, position 0 keeps the transparent background. For
            // example, with mSelectedPosition = 3, binding position 3 falls through to the next
            // branch and shows the entity image on filter_selected_bg.
            if (mSelectedPosition == 0 && holder.adapterPosition == 0) {
                // The first item, when selected, shows a fixed drawable resource
                holder.cartoonImageView.setImageURI(Uri.parse("res://" + holder.itemView.context.packageName + "/" + R.drawable.filter_first_selected), holder.itemView.context)
                holder.cartoonLayout.setBackgroundResource(R.drawable.filter_selected_transparent_bg)
            } else if (mSelectedPosition == holder.adapterPosition) {
                holder.cartoonImageView.setImageURI(Uri.parse("res://" + holder.itemView.context.packageName + "/" + filterEntity.resourceId), holder.itemView.context)
                holder.cartoonLayout.setBackgroundResource(R.drawable.filter_selected_bg)
            } else {
                holder.cartoonImageView.setImageURI(Uri.parse("res://" + holder.itemView.context.packageName + "/" + filterEntity.resourceId), holder.itemView.context)
                holder.cartoonLayout.setBackgroundResource(R.drawable.filter_selected_transparent_bg)
            }
        } else {
            if (filterEntity.isVip) {
                holder.subscribeView.visibility = View.VISIBLE
                holder.subscribeView.setImageResource(R.drawable.supercam_cam_icon_subscribe_s)
                holder.cartoonImageView.setImageURI(Uri.parse("res://" + holder.itemView.context.packageName + "/" + filterEntity.resourceId), holder.itemView.context)
                holder.cartoonLayout.setBackgroundResource(R.drawable.filter_selected_transparent_bg)
            } else {
                holder.subscribeView.visibility = View.GONE
                if (mSelectedPosition == 0 && holder.adapterPosition == 0) {
                    holder.cartoonImageView.setImageURI(Uri.parse("res://" + holder.itemView.context.packageName + "/" + R.drawable.filter_first_selected), holder.itemView.context)
                    holder.cartoonLayout.setBackgroundResource(R.drawable.filter_selected_transparent_bg)
                } else if (mSelectedPosition == holder.adapterPosition) {
                    holder.cartoonImageView.setImageURI(Uri.parse("res://" + holder.itemView.context.packageName + "/" + filterEntity.resourceId), holder.itemView.context)
                    holder.cartoonLayout.setBackgroundResource(R.drawable.filter_selected_bg)
                } else {
                    holder.cartoonImageView.setImageURI(Uri.parse("res://" + holder.itemView.context.packageName + "/" + filterEntity.resourceId), holder.itemView.context)
                    holder.cartoonLayout.setBackgroundResource(R.drawable.filter_selected_transparent_bg)
                }
            }
        }
        // The listener is replaced on every bind and captures this filterEntity; adapterPosition
        // is read when the tap happens, so it reflects the item's current position.
        holder.itemView.setOnClickListener {
            if (FastClickUtil.isNotFastClick()) {
                if (isPurchased) {
                    mSelectedPosition = holder.adapterPosition
                    onFilterCartoonSelected.onCartoonSelected(filterEntity.style, filterEntity.name, holder.adapterPosition)
                } else {
                    if (filterEntity.isVip) {
                        // A locked VIP tap only reports onSubscribe and leaves mSelectedPosition
                        // unchanged.
                        onFilterCartoonSelected.onSubscribe(filterEntity.style, filterEntity.name, holder.adapterPosition)
                    } else {
                        mSelectedPosition = holder.adapterPosition
                        onFilterCartoonSelected.onCartoonSelected(filterEntity.style, filterEntity.name, holder.adapterPosition)
                    }
                }
            }
        }
    }

    /**
     * onCartoonSelected arrives after the new position has already been stored; onSubscribe
     * reports a tap on a locked VIP entry.
     */
    interface OnFilterCartoonSelected {
        fun onCartoonSelected(style: Int, name: String, position: Int)

        fun onSubscribe(style: Int, name: String, position: Int)
    }
}
