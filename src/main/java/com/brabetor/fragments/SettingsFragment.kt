/*
 * Shows a settings screen whose rows each open a configuration dialog. When the view is created,
 * it updates the host's title and settings control if the host is HomeActivity. It then gives
 * every row a focus-scaling effect and a click handler that shows a new dialog fragment through
 * fragmentManager. The recording-folder row works in two steps: it first asks for both storage
 * permissions, and onRequestPermissionsResult opens the file picker only once both are granted.
 */
package com.brabetor.fragments

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Toast
import com.brabetor.R
import com.brabetor.activity.HomeActivity
import com.brabetor.dialog.AutoStartFragment
import com.brabetor.dialog.AutomationFragment
import com.brabetor.dialog.EpgTimelineFragment
import com.brabetor.dialog.FilePickerFragment
import com.brabetor.dialog.FragmentTimeshift
import com.brabetor.dialog.ParentalFragment
import com.brabetor.dialog.SortOrderFragment
import com.brabetor.dialog.StreamFormatDialog
import com.brabetor.dialog.TimeFormatFragment
import com.brabetor.utils.scaler

class SettingsFragment:Fragment()
{
    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container
     * itself. Inflating with true would attach it once here and again during the transaction.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_settings,container,false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The title and settings calls only run under HomeActivity; in any other host the rows
        // below are still wired and work.
        if(activity is HomeActivity)
        {
            (activity as HomeActivity).apply {
                setAppTitle("Settings")
                showSettings(false)
            }

        }
        // All nine rows pass the same 1.2f factor to scaler, so focused rows look the same.
        view.findViewById<LinearLayout>(R.id.btnAutoStart).setOnFocusChangeListener { v, hasFocus ->  scaler(v, hasFocus,1.2f) }
        view.findViewById<LinearLayout>(R.id.btnStreamFormat).setOnFocusChangeListener { v, hasFocus ->  scaler(v, hasFocus,1.2f) }
        view.findViewById<LinearLayout>(R.id.btnTimeFormat).setOnFocusChangeListener { v, hasFocus ->  scaler(v, hasFocus,1.2f) }
        view.findViewById<LinearLayout>(R.id.btnEpgTimeLine).setOnFocusChangeListener { v, hasFocus ->  scaler(v, hasFocus,1.2f) }
        view.findViewById<LinearLayout>(R.id.btnAutomation).setOnFocusChangeListener { v, hasFocus ->  scaler(v, hasFocus,1.2f) }
        view.findViewById<LinearLayout>(R.id.btnSorting).setOnFocusChangeListener { v, hasFocus ->  scaler(v, hasFocus,1.2f) }
        view.findViewById<LinearLayout>(R.id.btnTimeshift).setOnFocusChangeListener { v, hasFocus ->  scaler(v, hasFocus,1.2f) }
        view.findViewById<LinearLayout>(R.id.btnParental).setOnFocusChangeListener { v, hasFocus ->  scaler(v, hasFocus,1.2f) }
        view.findViewById<LinearLayout>(R.id.btnRecordingFolder).setOnFocusChangeListener { v, hasFocus ->  scaler(v, hasFocus,1.2f) }

        // Each click builds a fresh dialog instance and shows it with a null tag, so nothing here
        // looks up or reuses a dialog that is already showing.
        view.findViewById<LinearLayout>(R.id.btnAutoStart).setOnClickListener { AutoStartFragment().show(fragmentManager,null) }
        view.findViewById<LinearLayout>(R.id.btnStreamFormat).setOnClickListener { StreamFormatDialog().show(fragmentManager,null) }
        view.findViewById<LinearLayout>(R.id.btnTimeFormat).setOnClickListener { TimeFormatFragment().show(fragmentManager,null) }
        view.findViewById<LinearLayout>(R.id.btnEpgTimeLine).setOnClickListener { EpgTimelineFragment().show(fragmentManager,null) }
        view.findViewById<LinearLayout>(R.id.btnAutomation).setOnClickListener { AutomationFragment().show(fragmentManager,null) }
        view.findViewById<LinearLayout>(R.id.btnSorting).setOnClickListener { SortOrderFragment().show(fragmentManager,null) }
        view.findViewById<LinearLayout>(R.id.btnTimeshift).setOnClickListener { FragmentTimeshift().show(fragmentManager,null) }
        view.findViewById<LinearLayout>(R.id.btnParental).setOnClickListener { ParentalFragment().show(fragmentManager,null) }
        // This row does not open the picker directly. It requests read and write storage together
        // under request code 100, and the answer comes back to this fragment in
        // onRequestPermissionsResult.
        view.findViewById<LinearLayout>(R.id.btnRecordingFolder).setOnClickListener { requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE), 100) }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {

        // Only request code 100 is handled, and any other code is ignored. Both entries must be
        // granted: for example, grantResults [GRANTED, DENIED] fails the check and shows the toast
        // instead of the picker.
        if(requestCode==100) {
            // a cancelled request delivers empty result arrays
            if (grantResults.size>=2&&grantResults[0]==PackageManager.PERMISSION_GRANTED&&grantResults[1]==PackageManager.PERMISSION_GRANTED) {
                FilePickerFragment().show(fragmentManager, null)
            } else {
                Toast.makeText(context, "You can not use recording feature without these permissions", Toast.LENGTH_LONG).show()
            }
        }
    }
}
