/*
 * Lets the user pick a stream format with two radio buttons, mapping rbHls to the string "m3u8"
 * and rbTs to "ts". The stored prefs.streamFormat decides which button starts checked and focused.
 * Save reads the group's checked id, writes the matching string and dismisses, and Close dismisses
 * without writing. Any unrecognised value, on load or on save, falls back to "ts".
 */
package com.brabetor.dialog

import android.os.Bundle
import android.support.v7.widget.AppCompatRadioButton
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RadioGroup

import com.brabetor.R
import com.brabetor.utils.Prefs
import com.brabetor.utils.scaler

class StreamFormatDialog : BaseDialogFragment() {

    val prefs by lazy {
        Prefs(context)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_stream_format, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Both buttons share the same listener, which passes the view, its focus state and 1.1f to
        // scaler. The requestFocus calls below fire it for the preselected button.
        view.findViewById<AppCompatRadioButton>(R.id.rbHls).apply {
            this.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
                scaler(v, hasFocus, 1.1f)
            }
        }
        view.findViewById<AppCompatRadioButton>(R.id.rbTs).apply {
            this.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
                scaler(v, hasFocus, 1.1f)
            }
        }
        // Example: a stored "m3u8" checks rbHls, while "ts" or any other string checks rbTs, so
        // the dialog never opens with nothing checked.
        when (prefs.streamFormat) {
            "m3u8" -> {
                view.findViewById<RadioGroup>(R.id.rgpStreamFormat).check(R.id.rbHls)
                view.findViewById<AppCompatRadioButton>(R.id.rbHls).requestFocus()
            }
            "ts" -> {
                view.findViewById<RadioGroup>(R.id.rgpStreamFormat).check(R.id.rbTs)
                view.findViewById<AppCompatRadioButton>(R.id.rbTs).requestFocus()
            }
            else -> {
                view.findViewById<RadioGroup>(R.id.rgpStreamFormat).check(R.id.rbTs)
                view.findViewById<AppCompatRadioButton>(R.id.rbTs).requestFocus()
            }
        }

        view.findViewById<Button>(R.id.btnClose).setOnClickListener {
            dismiss()
        }

        view.findViewById<Button>(R.id.btnSave).setOnClickListener {
            // checkedRadioButtonId is -1 when no button is checked, which lands in the else branch
            // and saves "ts".
            prefs.streamFormat = when (view.findViewById<RadioGroup>(R.id.rgpStreamFormat).checkedRadioButtonId) {
                R.id.rbHls -> "m3u8"
                R.id.rbTs -> "ts"
                else -> "ts"
            }
            dismiss()
        }
    }
}
