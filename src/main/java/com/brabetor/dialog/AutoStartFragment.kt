/*
 * Dialog for the auto-start setting. The radio group shows the stored value, Save writes the
 * choice to Prefs, and Close leaves it unchanged.
 */
package com.brabetor.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.brabetor.R
import com.brabetor.utils.Prefs

import kotlinx.android.synthetic.main.fragment_auto_start.*

class AutoStartFragment : BaseDialogFragment() {

    // Lazy because the context exists only once the fragment is attached.
    private val prefs by lazy {
        Prefs(context)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_auto_start, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Any stored value other than true shows Off.
        rgpAutoStart.check(if (prefs.autoStart) R.id.rbOn else R.id.rbOff)
        btnSave.setOnClickListener {
            prefs.autoStart = rgpAutoStart.checkedRadioButtonId == R.id.rbOn
            dismiss()
        }
        btnClose.setOnClickListener {
            dismiss()
        }
    }
}
