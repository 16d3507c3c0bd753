package com.brabetor.fragments

import android.support.v4.app.Fragment
import android.view.View

/** The fragment's view; support library 28's Fragment has no requireView() of its own. */
fun Fragment.requireView(): View = view ?: throw IllegalStateException("Fragment $this has no view")
