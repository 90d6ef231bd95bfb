/*
 * Shows the rules layout as its own screen, with an up arrow enabled in the action bar.
 */
package io.solbenor.whohere

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class RulesActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rules)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }
}
