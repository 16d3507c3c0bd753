/*
 * Dialog that inflates the fragment_set_parental layout in the title-less immersive window from
 * BaseDialogFragment; its Close button dismisses it.
 */
package com.brabetor.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import com.brabetor.R
import com.brabetor.utils.Prefs

class ParentalFragment : BaseDialogFragment() {

    /**
     * Created from context on first access, so it may only be touched after the fragment is
     * attached.
     */
    private val prefs by lazy {
        Prefs(context)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_set_parental, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<Button>(R.id.btnClose).setOnClickListener {
            dismiss()
        }

    }
}
