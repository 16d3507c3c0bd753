/*
 * Declares a dialog fragment with no views or behaviour of its own.
 */
package com.brabetor.dialog

import android.support.v4.app.DialogFragment

class DirectoryChooserFragment : DialogFragment()
