/*
 * The first screen when no connection is chosen: Beltalor online, or Beltalor on the user's own
 * computer at the address(es) that program shows. The choice is saved in Prefs and MainActivity
 * opens with it.
 */
package com.beltalor.app

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView

class ConnectActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_connect)
        val prefs = Prefs(this)
        val online = findViewById<RadioButton>(R.id.optOnline)
        val computer = findViewById<RadioButton>(R.id.optComputer)
        val panel = findViewById<View>(R.id.computerPanel)
        val address = findViewById<EditText>(R.id.address)
        val status = findViewById<TextView>(R.id.status)

        // The computer's address(es) are asked for only when the computer is chosen.
        computer.setOnCheckedChangeListener { _, on -> panel.visibility = if (on) View.VISIBLE else View.GONE }
        address.setText(listOfNotNull(prefs.homeUrl, prefs.awayUrl).joinToString("\n"))

        findViewById<View>(R.id.connect).setOnClickListener {
            if (online.isChecked) {
                prefs.mode = "online"
            } else if (computer.isChecked) {
                // One address or two (home and away), one per line; each must be usable.
                val typed = address.text.split(Regex("[\\s,]+")).filter { it.isNotBlank() }
                if (typed.isEmpty()) {
                    status.text = "Type the address Beltalor shows on your computer."
                    return@setOnClickListener
                }
                val urls = typed.map { Addresses.read(it) ?: run {
                    status.text = "\"$it\" isn't an address Beltalor can use. Copy it from Beltalor on your computer."
                    return@setOnClickListener
                } }
                prefs.homeUrl = urls.firstOrNull { Addresses.isHome(it) }
                prefs.awayUrl = urls.firstOrNull { !Addresses.isHome(it) }
                prefs.serverUrl = prefs.homeUrl ?: prefs.awayUrl
                prefs.mode = "computer"
            } else {
                status.text = "Choose Beltalor online or your computer."
                return@setOnClickListener
            }
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }
    }
}
