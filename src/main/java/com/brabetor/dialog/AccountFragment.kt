/*
 * Dialog showing the saved username and subscription end, with logout and close buttons; the host
 * decides what logout does through setOnLogoutClick.
 */
package com.brabetor.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.brabetor.R
import com.brabetor.core.common.Utils
import com.brabetor.core.common.formatToPattern

import kotlinx.android.synthetic.main.fragment_account.*

class AccountFragment : BaseDialogFragment() {

    // Null until the host sets it, and the logout button does nothing until then.
    private var onLogoutClick: (() -> Unit)? = null

    fun setOnLogoutClick(block: () -> Unit) {
        onLogoutClick = block
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_account, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Read from the saved prefs rather than the panel, so it shows the values of the last
        // login.
        val user = Utils.getUserInfo()
        txtUsername.text = "Username: ${user.username}"
        // expDate is in seconds; 0 means the subscription never ends.
        txtExpiry.text = if (user.expDate > 0)
            "Subscription ends: ${(user.expDate * 1000L).formatToPattern("dd/MM/yyyy")}"
        else "Subscription: Unlimited"
        // The fragment only reports the click; the logout itself is the host's callback.
        btnLogout.setOnClickListener { onLogoutClick?.invoke() }
        btnClose.setOnClickListener { dismiss() }
    }
}
