/*
 * Dialog for choosing the EPG timeshift from a fixed string-array resource. The spinner is filled
 * from that array and preselected at the stored Prefs.epgTimeshift value. Save stores the chosen
 * entry's text back into Prefs and closes; Close dismisses without saving.
 */
package com.brabetor.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner

import com.brabetor.R
import com.brabetor.utils.Prefs

class FragmentTimeshift : BaseDialogFragment() {

    val prefs by lazy {
        Prefs(context)
    }

    val array by lazy {
        resources.getStringArray(R.array.timeshift_array)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_timeshift, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<Spinner>(R.id.spnTimeshift).adapter = ArrayAdapter(
            context,
            R.layout.spinner_item,
            R.id.txtTitle,
            array
        )

        view.findViewById<Spinner>(R.id.spnTimeshift)
            .setSelection(array.indexOf(prefs.epgTimeshift))
        view.findViewById<Button>(R.id.btnClose).setOnClickListener {
            dismiss()
        }
        view.findViewById<Button>(R.id.btnSave).setOnClickListener {
            // Saves the entry's display string, which is the same form that indexOf matches on the
            // next open.
            prefs.epgTimeshift = view.findViewById<Spinner>(R.id.spnTimeshift)
                .selectedItem.toString()
            dismiss()
        }
    }
}
