package com.solvera.anymoji.animoji

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class AnimojiFragmentPageAdapter(fragmentMangager: FragmentManager, private val categoryIds: List<String>) : FragmentPagerAdapter(fragmentMangager){
    override fun getItem(position: Int): Fragment {
        val animojiFragment = AnimojiSingleFragment()
        return animojiFragment
    }

    /**
     * One page per entry in categoryIds; the list's size alone sets how many pages the pager
     * shows.
     */
    override fun getCount(): Int = categoryIds.size
}
