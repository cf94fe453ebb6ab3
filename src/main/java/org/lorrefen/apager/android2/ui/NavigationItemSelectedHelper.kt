/*
 * Routes navigation-drawer menu selections to screens of an AlertListActivity. init must run first
 * to store the activity and drawer; until then every selection is logged and rejected. A selection
 * registers a one-shot drawer listener and closes the drawer. Only once the close callback fires
 * does itemSelected map the menu id to an action, after which the listener removes itself.
 */
package org.lorrefen.apager.android2.ui

import android.content.Intent
import android.view.MenuItem
import android.view.View
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import org.lorrefen.apager.android2.R
import org.lorrefen.apager.android2.logging.MyLogger
import org.lorrefen.apager.android2.ui.helper.CalendarOpenUtils

/**
 * Helper for extracting the navigation bar callback so it can be reused
 */
object NavigationItemSelectedHelper : NavigationView.OnNavigationItemSelectedListener {
  /**
   * Held by the singleton object, so these references live until init replaces them.
   */
  private var activity: AlertListActivity? = null
  private var drawerLayout: DrawerLayout? = null
  fun init(activity: AlertListActivity, drawerLayout: DrawerLayout) {
    this.activity = activity
    this.drawerLayout = drawerLayout
  }

  val TAG = javaClass.name

  /**
   * Returns true as soon as the close is requested; the chosen action runs later, from the
   * drawer-closed callback.
   */
  override fun onNavigationItemSelected(menuItem: MenuItem): Boolean {
    if (activity == null || drawerLayout == null) {
      MyLogger.e(TAG, "Not initialized. Cannot handle callbacks")
      return false
    }

    // The listener removes itself after its first close, so an earlier selection is not replayed
    // when the drawer closes again.
    drawerLayout?.addDrawerListener(object : DrawerLayout.SimpleDrawerListener() {
      override fun onDrawerClosed(drawerView: View) {
        super.onDrawerClosed(drawerView)
        MyLogger.v(TAG, "Drawer closed")
        itemSelected(menuItem)

        // cleanup listener here
        drawerLayout?.removeDrawerListener(this)
      }
    })
    closeDrawer()
    return true
  }


  /**
   * Do actions according to id of the menuitem
   *
   * @return false if id was not handled, otherwise true
   */
  internal fun itemSelected(menuItem: MenuItem): Boolean {
    // Unknown ids return false. Known ids return true even when activity is null and nothing runs.
    when (menuItem.itemId) {
      R.id.nav_open_settings -> {
        activity?.startSettings()
      }
      R.id.nav_open_help -> activity?.let { HelpActivity.show(it) }
      R.id.nav_open_webhooks -> {
        activity?.let {
          val launchIntent = Intent(it, SettingsActivity::class.java)
          // The extra names the webhook preference screen to open.
          launchIntent.putExtra("pref_to_open", "pref_screen_webhooks")
          it.startActivity(launchIntent)
        }
      }
      R.id.nav_open_wizard -> activity?.startWizard(false)
      R.id.nav_open_unit_assignment -> activity?.startGroup()
      R.id.nav_open_availability -> activity?.openAvailabilityManageView(false)
      R.id.nav_open_availability_overview -> activity?.openAvailabilityOverviewObeyLicense()
      R.id.nav_open_privacy_policy -> activity?.startPrivacyPolicy()
      R.id.nav_open_calendar_view -> activity?.let {
        CalendarOpenUtils.openCalendarView(it)
      }
      R.id.nav_open_feedback_templates -> activity?.let {
        it.startActivity(Intent(it, FeedbackCustomTextActivity::class.java))
      }

      else -> return false
    }
    return true
  }

  private fun closeDrawer() {
    drawerLayout?.let {
      // Only the START-edge drawer is checked and closed.
      if (it.isDrawerOpen(GravityCompat.START)) {
        it.closeDrawer(GravityCompat.START)
      }
    }
  }

}
