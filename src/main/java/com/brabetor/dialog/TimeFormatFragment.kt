/*
 * Offers a choice between 12-hour and 24-hour time, stored as the integer prefs.timeformat. Only
 * the values 12 and 24 preselect a radio button. Save stores 24 when rb24Hr is checked and 12 in
 * every other case, then dismisses, while Close just dismisses.
 */
package com.brabetor.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RadioGroup

import com.brabetor.R
import com.brabetor.utils.Prefs

class TimeFormatFragment : BaseDialogFragment() {

    /**
     * Created lazily on first read in onViewCreated, once context is attached.
     */
    private val prefs by lazy {
        Prefs(context)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_time_format, container, false)
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(
            view,
            savedInstanceState
        )

        // Example: a stored 0 matches neither branch, so both buttons stay unchecked, and pressing
        // Save then writes 12.
        when (prefs.timeformat) {
            12 -> {
                view.findViewById<RadioGroup>(R.id.rgpTimeFormat)
                    .check(R.id.rb12Hr)
            }
            24 -> {
                view.findViewById<RadioGroup>(R.id.rgpTimeFormat)
                    .check(R.id.rb24Hr)
            }
        }

        view.findViewById<Button>(R.id.btnSave)
            .setOnClickListener {
                prefs.timeformat = when (view.findViewById<RadioGroup>(R.id.rgpTimeFormat).checkedRadioButtonId) {
                    R.id.rb24Hr -> 24
                    else -> 12
                }
                dismiss()
            }

        view.findViewById<Button>(R.id.btnClose)
            .setOnClickListener {
                dismiss()
            }
    }
}
