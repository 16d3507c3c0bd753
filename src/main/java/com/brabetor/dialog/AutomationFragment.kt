/*
 * Dialog with two checkboxes for automatic playlist and EPG syncing. Both start from Prefs, Save
 * stores both, and Close discards any change.
 */
package com.brabetor.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.brabetor.R
import com.brabetor.utils.Prefs

import kotlinx.android.synthetic.main.fragment_automation.*

class AutomationFragment : BaseDialogFragment() {

    // Lazy because the context exists only once the fragment is attached.
    private val prefs by lazy {
        Prefs(context)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_automation, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        chkAutoSyncPlaylist.isChecked = prefs.autoSyncPlaylist
        chkAutoSyncEpg.isChecked = prefs.autoSyncEpg
        // Both flags are written together, and only on Save.
        btnSave.setOnClickListener {
            prefs.autoSyncPlaylist = chkAutoSyncPlaylist.isChecked
            prefs.autoSyncEpg = chkAutoSyncEpg.isChecked
            dismiss()
        }
        btnClose.setOnClickListener {
            dismiss()
        }
    }
}
