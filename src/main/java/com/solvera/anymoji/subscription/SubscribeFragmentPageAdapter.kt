/*
 * Backs a pager with one SubscribeFragment for each model Subscribe, built from the entry at the
 * requested position; the page count is the list size.
 */
package com.solvera.anymoji.subscription

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class SubscribeFragmentPageAdapter(fragmentManager: FragmentManager, private val subscribes: List<com.solvera.anymoji.model.Subscribe>) : FragmentPagerAdapter(fragmentManager) {
    override fun getItem(position: Int): Fragment = SubscribeFragment(subscribes.get(position))

    override fun getCount(): Int {
        return subscribes.size
    }
}
