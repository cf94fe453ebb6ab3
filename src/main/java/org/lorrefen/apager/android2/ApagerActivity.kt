/*
 * Base activity that installs the layout's my_toolbar view as the action bar when it is a Toolbar,
 * and attaches a base context wrapped by LocaleChanger.
 */
package org.lorrefen.apager.android2

import android.content.Context
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import org.lorrefen.apager.android2.ui.helper.LocaleChanger

abstract class ApagerActivity : AppCompatActivity() {
	override fun setContentView(layoutResID: Int) {
		super.setContentView(layoutResID)
		findViewById<View>(R.id.my_toolbar).let {
			if (it is Toolbar) {
				setSupportActionBar(it)
			}
		}
	}

	override fun attachBaseContext(newBase: Context) {
		super.attachBaseContext(LocaleChanger.onAttach(newBase))
	}
}
