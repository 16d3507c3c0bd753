/*
 * Dialog that lets the user choose whether the EPG timeline lists all channels or only those with
 * EPG data. When the view is created it reads the stored flag from Prefs to check one of two radio
 * buttons. Save writes back whether the show-all button is checked and closes; Close dismisses
 * without writing.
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

class EpgTimelineFragment : BaseDialogFragment() {

    /**
     * Built on first use, which happens in onViewCreated after the fragment is attached and
     * context is available.
     */
    private val prefs by lazy {
        Prefs(context)
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_epg_timeline, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (prefs.showAllChannelsInEpg)
            view.findViewById<RadioGroup>(R.id.rgpEpgTimeline).check(R.id.rbShowAll)
        else
            view.findViewById<RadioGroup>(R.id.rgpEpgTimeline).check(R.id.rbShowOnlyWithEpg)
        view.findViewById<Button>(R.id.btnSave).setOnClickListener {
            prefs.showAllChannelsInEpg =
                view.findViewById<RadioGroup>(R.id.rgpEpgTimeline).checkedRadioButtonId == R.id.rbShowAll
            dismiss()
        }
        view.findViewById<Button>(R.id.btnClose).setOnClickListener {
            dismiss()
        }
    }
}
