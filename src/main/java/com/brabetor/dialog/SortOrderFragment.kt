/*
 * Shows a dialog with a spinner of sort choices taken from the sort_array string resource. When
 * the view is created, the spinner is set to the index stored in prefs.sort. Save writes the
 * spinner's current position back to prefs.sort and dismisses, while Close dismisses without
 * writing. The stored value is therefore a position in that array, not its text.
 */
package com.brabetor.dialog

import android.graphics.Color
import android.os.Bundle
import android.support.v7.widget.AppCompatSpinner
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.TextView

import com.brabetor.R
import com.brabetor.utils.Prefs

class SortOrderFragment : BaseDialogFragment() {

    /**
     * Built on first use in onViewCreated, when the fragment is attached and context is available.
     */
    val prefs by lazy {
        Prefs(context)
    }

    val array by lazy {
        resources.getStringArray(R.array.sort_array)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_sort, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<AppCompatSpinner>(R.id.spnSort).apply {
            adapter = object : ArrayAdapter<String>(
                context,
                R.layout.spinner_item, R.id.txtTitle,
                array
            ) {

                // Only the closed spinner's view is recoloured dark gray. Dropdown rows come from
                // getDropDownView, which is not overridden and keeps the adapter's default look.
                override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
                    val view = super.getView(position, convertView, parent)
                    view.findViewById<TextView>(R.id.txtTitle).setTextColor(Color.DKGRAY)
                    return view
                }
            }
        }

        // prefs.sort is expected to be a valid position in array, since it was written from
        // selectedItemPosition below.
        view.findViewById<AppCompatSpinner>(R.id.spnSort).setSelection(prefs.sort)
        view.findViewById<Button>(R.id.btnClose).setOnClickListener {
            dismiss()
        }

        view.findViewById<Button>(R.id.btnSave).setOnClickListener {

            prefs.sort = view.findViewById<AppCompatSpinner>(R.id.spnSort).selectedItemPosition

            dismiss()
        }
    }

    override fun getTheme(): Int {
        return R.style.Theme_AppCompat_Light_Dialog
    }
}
