package com.brabetor.fragments

import android.support.v4.app.Fragment

/**
 * Only built by HomeFragment's first EPG click handler, which is replaced before it can run.
 */
class CategoriesFragment : Fragment() {

    enum class TYPE {
        EPG
    }

    companion object {
        fun create(type: TYPE): CategoriesFragment = CategoriesFragment()
    }
}
