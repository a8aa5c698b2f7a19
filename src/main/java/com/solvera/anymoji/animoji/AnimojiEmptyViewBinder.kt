/*
 * Binds EmptyAvatar items as empty animoji cells in a multitype RecyclerView adapter. A tap on the
 * whole cell calls AnimojiEmptyClickListener.onEmptyAvatarClick, but only when
 * FastClickUtil.isNotFastClick allows it.
 */
package com.solvera.anymoji.animoji

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.solvera.anymoji.R
import com.solvera.anymoji.utils.FastClickUtil
import me.drakeet.multitype.ItemViewBinder

class AnimojiEmptyViewBinder(private val emptyClickListener: AnimojiEmptyClickListener) :
    ItemViewBinder<EmptyAvatar, AnimojiEmptyViewBinder.ViewHolder>() {

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        val root: View = inflater.inflate(R.layout.item_empty_animoji, parent, false)
        return ViewHolder(root)
    }

    override fun onBindViewHolder(holder: ViewHolder, emptyAvatar: EmptyAvatar) {
        // The listener is set again on every bind and ignores the bound item, so every empty cell
        // behaves the same.
        holder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (FastClickUtil.isNotFastClick()) {
                    emptyClickListener.onEmptyAvatarClick()
                }
            }

        })
    }

    interface AnimojiEmptyClickListener {
        fun onEmptyAvatarClick()
    }

    /**
     * The holder keeps no view references, because the bind step only uses itemView.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    }
}
