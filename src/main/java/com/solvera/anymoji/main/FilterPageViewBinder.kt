/*
 * Binds filter items for a multitype list adapter. Each item shows the filter name for a short
 * time and passes touches to a listener. A touch listener built on CustomClickListener tells
 * single taps from double taps and forwards them to the FilterListener given to the constructor.
 * Attach and detach callbacks keep a flag on each holder, and the delayed hide reads that flag.
 */
package com.solvera.anymoji.main

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.solvera.anymoji.R
import com.solvera.anymoji.entity.FilterEntity
import com.solvera.anymoji.utils.FastClickUtil
import me.drakeet.multitype.ItemViewBinder

class FilterPageViewBinder(private val filterListener: FilterListener) :
    ItemViewBinder<FilterEntity, FilterPageViewBinder.ViewHolder>() {

    /**
     * One listener instance is shared by every bound item. Double taps skip the fast-click check,
     * but single taps are throttled.
     */
    private val mCustomListener = object : CustomClickListener.CustomListener {
        override fun onDoubleClick() {
            filterListener.onDoubleClick()
        }

        override fun onSingleClick() {
            if (FastClickUtil.isNotFastClick()) {
                filterListener.onSingleClick()
            }
        }
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, filterEntity: FilterEntity) {
        viewHolder.textView.text = filterEntity.name
        with(viewHolder.textView) {
            visibility = View.VISIBLE
            // Hides the label 3000 ms after binding, but only if the holder is still attached.
            // Reattaching the holder resets the flag and shows the label again.
            postDelayed({
                if (!viewHolder.isDetachedFromWindow) {
                    visibility = View.GONE
                }
            }, 3000)
        }
        with(viewHolder.itemView) {
            setOnTouchListener(object : CustomClickListener(context, mCustomListener) {
            })
        }
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        val root = inflater.inflate(R.layout.fragment_filter_layout, parent, false)
        return ViewHolder(root)
    }

    override fun onViewDetachedFromWindow(holder: ViewHolder) {
        super.onViewDetachedFromWindow(holder)
        holder.isDetachedFromWindow = true
    }

    override fun onViewAttachedToWindow(holder: ViewHolder) {
        super.onViewAttachedToWindow(holder)
        holder.isDetachedFromWindow = false
        holder.textView.visibility = View.VISIBLE
    }

    class ViewHolder internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var textView: AppCompatTextView
        public var isDetachedFromWindow: Boolean = false

        init {
            textView = itemView.findViewById(R.id.filter_name)
        }
    }

    /**
     * Both callbacks default to doing nothing, so an implementer overrides only the ones it needs.
     */
    interface FilterListener {
        fun onDoubleClick() {}
        fun onSingleClick() {}
    }
}
