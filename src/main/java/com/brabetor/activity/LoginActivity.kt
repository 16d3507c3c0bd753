/*
 * Checks the login form, saves the credentials and server address, then opens MainActivity and
 * closes itself.
 */
package com.brabetor.activity

import android.content.Intent
import android.os.Bundle
import com.brabetor.R
import com.brabetor.core.common.Utils
import com.brabetor.core.common.isValidUrl
import com.brabetor.core.data.UserInfo
import com.brabetor.utils.isVisible
import kotlinx.android.synthetic.main.activity_login.*

class LoginActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        btnLogin.setOnClickListener {
            // Checks stop at the first failing field, which shows an inline error. The URL format
            // check runs whether or not the server field is visible.
            if (etServer.isVisible() && etServer.text.toString().isEmpty()) {
                etServer.error = "Please enter server url"
                return@setOnClickListener
            }
            if (!etServer.text.toString().isValidUrl()) {
                etServer.error = "Please enter a valid url"
                return@setOnClickListener
            }

            if (etUsername.isVisible() && etUsername.text.toString().isEmpty()) {
                etUsername.error = "Please enter username"
                return@setOnClickListener
            }

            if (etPassword.text.toString().isEmpty()) {
                etPassword.error = "Please enter password"
                return@setOnClickListener
            }
                val user = UserInfo().apply {
                    username = etUsername.text.toString()
                    password = etPassword.text.toString()
                    this.rememberMe = chkRemember.isChecked
                }

                Utils.saveUserInfo(user)
                // Adds a trailing slash when one is missing, so host:8080 is saved as host:8080/,
                // while a value already ending in / is kept unchanged.
                Utils.saveServer(with(etServer.text.toString()) {
                            takeIf { endsWith('/') }?.let { this }
                                    ?: "$this/"
                        })
                startActivity(Intent(this@LoginActivity, MainActivity::class.java))
                // Finishing removes the login screen from the back stack, so Back from
                // MainActivity does not return here.
                finish()
        }
    }
}
