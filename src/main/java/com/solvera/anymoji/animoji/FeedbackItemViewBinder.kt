/*
 * Binds a feedback row whose image calls FeedbackListener.onFeedbackClick when tapped. No field of
 * the Feedbak item is used.
 */
package com.solvera.anymoji.animoji

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.solvera.anymoji.R
import com.solvera.anymoji.model.Feedbak
import me.drakeet.multitype.ItemViewBinder

class FeedbackItemViewBinder(private val feedbackListener: FeedbackListener) :
    ItemViewBinder<Feedbak, FeedbackItemViewBinder.ViewHolder>() {

    /**
     * Declared inner, so each holder keeps a reference to the binder instance that created it.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val feedbackImageView: AppCompatImageView = itemView.findViewById(R.id.feed_back_image_view)
    }

    interface FeedbackListener {
        fun onFeedbackClick();
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        val view = inflater.inflate(R.layout.fragment_animoji_feed_back_layout, parent, false)
        return ViewHolder(view)
    }

    /**
     * The click listener is replaced on every bind. Because it reads nothing from the item, every
     * feedback row behaves the same.
     */
    override fun onBindViewHolder(holder: ViewHolder, feedback: Feedbak) {
        holder.feedbackImageView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                feedbackListener.onFeedbackClick()
            }
        })
    }
}
