/*
 * Login screen that takes an e-mail address, saves it with PHelper and sends it to the API through
 * ApiUtils.login, together with any package id and purchase token saved earlier. The API's answer
 * comes back through the OnLoginResponse methods below and is shown as a toast.
 */
package com.valtavo.vpngate

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.EditText
import android.widget.Toast
import com.valtavo.vpngate.Api.ApiUtils
import com.valtavo.vpngate.Api.OnLoginResponse
import com.valtavo.vpngate.Utils.PHelper
import com.zentetro.vpngate.Utils.ButtonPrimary

class LoginActivity : AppCompatActivity(), OnLoginResponse {

    var pHelper: PHelper? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        pHelper = PHelper(this)

        findViewById<ButtonPrimary>(R.id.send).setOnClickListener {
            // The text is trimmed first, so an entry of only spaces counts as empty and no request
            // is made.
            val email = findViewById<EditText>(R.id.email).text.toString().trim()

            if (email.isEmpty()) {
                Toast.makeText(this, "Please enter your e-mail", Toast.LENGTH_SHORT).show()
            } else {
                // The address is stored before the request, even if the API later refuses it;
                // onEmailSent reads it back from PHelper for its message.
                pHelper!!.setEmail(email)

                val params = HashMap<String, String>()
                params["email"] = email
                // Each key is added only when PHelper returns non-null, so a user with no purchase
                // sends the e-mail alone.
                pHelper!!.getPackageId()?.let { params["package_id"] = it }
                pHelper!!.getPurchaseToken()?.let { params["purchase_token"] = it }

                // This activity is passed as the receiver, so the answer arrives in onEmailSent or
                // onError here.
                ApiUtils().login(this, params, this)
            }
        }
    }

    override fun onEmailSent() {
        Toast.makeText(this, "A verification link was sent to " + pHelper!!.getEmail(), Toast.LENGTH_LONG).show()
    }

    override fun onError(error: String) {
        Toast.makeText(this, error, Toast.LENGTH_LONG).show()
    }
}
