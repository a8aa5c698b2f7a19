package com.solvera.anymoji.animoji

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class AnimojiFragmentPageAdapter(fragmentMangager: FragmentManager, private val categoryIds: List<String>) : FragmentPagerAdapter(fragmentMangager){
    override fun getItem(position: Int): Fragment {
        val animojiFragment = AnimojiSingleFragment()
        // Each page gets its own category, which the fragment loads in place of "Avatar"'s.
        animojiFragment.arguments = Bundle().apply { putString("categoryId", categoryIds[position]) }
        return animojiFragment
    }

    /**
     * One page per entry in categoryIds; the list's size alone sets how many pages the pager
     * shows.
     */
    override fun getCount(): Int = categoryIds.size
}
