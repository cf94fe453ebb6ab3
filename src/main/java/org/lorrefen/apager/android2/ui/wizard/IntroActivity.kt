/*
 * Builds an onboarding wizard on AppIntro whose slides depend on the device state and on two
 * intent extras. onCreate marks the first start as done and works out which optimizations are
 * needed; in demo mode all of them are forced. It then adds slides in a fixed order: welcome,
 * hint, an optional notification permission slide, then either a "nothing to do" slide or the
 * version-specific optimization slides, then the manufacturer hints and a final slide. Some slides
 * are registered in fragmentActionMap with a function. When the pager moves away from such a
 * slide, onSlideChanged runs that function, which opens the matching system screen, or shows a
 * toast in demo mode.
 */
package org.lorrefen.apager.android2.ui.wizard

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.widget.Toast

import androidx.core.content.IntentCompat
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager

import com.github.appintro.AppIntro
import com.github.appintro.AppIntroFragment
import com.github.appintro.AppIntroPageTransformerType

import org.lorrefen.apager.android2.R
import org.lorrefen.apager.android2.logging.MyLogger
import org.lorrefen.apager.android2.ui.helper.BackgroundActivityStartPermissionHelper
import org.lorrefen.apager.android2.ui.helper.BatteryOptimizationHelper
import org.lorrefen.apager.android2.ui.helper.NotificationPermissionHelper

class IntroActivity : AppIntro() {


    var selectedIndex: Int = 0

    /**
     * Assigned at the start of onCreate, so it must not be read before onCreate runs.
     */
    lateinit var prefs: SharedPreferences

    /**
     * Read from the "demoMode" extra. When true, all three optimization branches are added, the
     * registered actions are replaced by toasts, and some titles get a demo suffix.
     */
    var demoMode: Boolean = false

    /**
     * Read from the "hibernationActive" extra. Outside demo mode it is the only source of the
     * hibernation flag, so it must be set before checkOptimizationNeed is called.
     */
    var hibernationExtra = false

    /**
     * Maps a slide fragment to the action run when the user leaves that slide. It is filled only
     * while slides are built in onCreate and is read in onSlideChanged.
     */
    private val fragmentActionMap: MutableMap<Fragment, () -> Unit> = mutableMapOf()

    /**
     * One color resource shared by every slide, which keeps the enabled color transitions uniform.
     */
    private var backgroundColorRes = R.color.wizard_background

    @SuppressLint("BatteryLife")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        prefs = PreferenceManager.getDefaultSharedPreferences(this)
        // The inner apply is Kotlin's scope function that runs the put on the editor. The trailing
        // apply() is SharedPreferences.Editor.apply, which saves asynchronously. The flag is
        // cleared on every creation, not only the first.
        prefs.edit()
            .apply {
                putBoolean("pref_key_is_first_start", false)
            }
            .apply()


        // Both extras default to false when the launching intent does not carry them.
        demoMode = intent.getBooleanExtra("demoMode", false)
        hibernationExtra = intent.getBooleanExtra("hibernationActive", false)

        // Checking based on current device
        val (batteryOptimizationNeeded, android10OptimizationNeeded, hibernationOptimizationNeeded) =
            checkOptimizationNeed(demoMode)

        // Whether there is no need to optimize something
        var noOptimizationNeeded =
            !optimizationNeeded(
                batteryOptimizationNeeded,
                android10OptimizationNeeded,
                hibernationOptimizationNeeded
            )


        // Smooth color transitions based on selected slide
        setColorTransitionsEnabled(true)
        // Show a back button instead of the skip button
        setWizardMode(true)
        // Use depth transformation for animation when moving between slides
        setTransformer(AppIntroPageTransformerType.Depth)


        // Welcome Slide
        addSlide(
            AppIntroFragment.createInstance(
                getString(R.string.intro_fragment_title),
                getString(R.string.intro_fragment_description),
                R.drawable.ic_apager_icon_layer_without_shadow,
                backgroundColorRes
            )
        )

        // Opening hint
        addSlide(
            AppIntroFragment.createInstance(
                getString(R.string.opening_hint_fragment_title),
                getString(R.string.opening_hint_fragment_description),
                R.drawable.wizard_announcement,
                backgroundColorRes
            )
        )

        // For Android 13+ the notification permission is required,
        // therefore we have to also add the following special slide
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            NotificationPermissionHelper.notificationPermissionRequired(this)
        ) {
            MyLogger.i(TAG, "Using Android 13+. Asking for notification permission now.")

            // Instructions about why the notification permission is required
            addSlide(
                AppIntroFragment.createInstance(
                    getString(R.string.notification_permission_required_slide_title),
                    getString(R.string.notification_permission_required_slide_description),
                    R.drawable.wizard_important_hint3,
                    backgroundColorRes
                )
            )

            // Requests the notification permission on the third slide (the one above)
            askForPermissions(
                permissions = arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                slideNumber = 3,
                required = false
            )

            // This hides the "no optimization necessary" slide whenever the notification slide was
            // added. The else branch then runs, but each add method still checks its own flag, so
            // it may add no slides at all.
            noOptimizationNeeded = false
        }

        // If there is no need to do something, then this information is shown
        if (noOptimizationNeeded) {
            // Final info about no necessary optimization
            addSlide(
                AppIntroFragment.createInstance(
                    getString(R.string.no_optimization_necessary_fragment_title),
                    getString(R.string.no_optimization_necessary_fragment_description),
                    R.drawable.wizard_ready,
                    backgroundColorRes
                )
            )
        } else {

            // Android 6 optimizations
            addAndroid6Dialogs(batteryOptimizationNeeded)

            // Android 10 optimizations
            addAndroid10Dialogs(android10OptimizationNeeded)

            // Handle hibernation
            addHibernationDialog(hibernationOptimizationNeeded)
        }

        // Additional slides about the dont kill my app hint
        addDontKillMyAppHint()

        // Final for rest of app
        addSlide(
            AppIntroFragment.createInstance(
                getString(R.string.final_fragment_necessary_fragment_title),
                getString(R.string.final_fragment_necessary_fragment_description),
                R.drawable.wizard_ready,
                backgroundColorRes
            )
        )
    }

    /**
     * This runs again after each return from the system screens opened by the slide actions, so
     * immersive mode is applied afresh each time.
     */
    override fun onResume() {
        super.onResume()
        setImmersiveMode()
    }


    /**
     * Adds three manufacturer hint slides on every run, whatever the optimization flags.
     */
    private fun addDontKillMyAppHint() {

        addSlide(
            AppIntroFragment.createInstance(
                getString(R.string.important_manufacturer_hint_1_fragment_title),
                getString(R.string.important_manufacturer_hint_1_fragment_description),
                R.drawable.wizard_important_hint,
                backgroundColorRes
            )
        )


        addSlide(
            AppIntroFragment.createInstance(
                getString(R.string.important_manufacturer_hint_2_fragment_title),
                getString(R.string.important_manufacturer_hint_2_fragment_description),
                R.drawable.wizard_important_hint2,
                backgroundColorRes
            )
        )


        addSlide(
            AppIntroFragment.createInstance(
                getString(R.string.important_manufacturer_hint_3_fragment_title),
                getString(R.string.important_manufacturer_hint_3_fragment_description),
                R.drawable.wizard_important_hint3,
                backgroundColorRes
            )
        )
    }

    /**
     * Only the second slide is mapped to handleRestrictions. The restrictions screen therefore
     * opens when the user leaves the disable hint, not the first hibernation slide.
     */
    private fun addHibernationDialog(hibernationOptimizationNeeded: Boolean) {
        if (hibernationOptimizationNeeded) {
            addSlide(
                AppIntroFragment.createInstance(
                    getString(R.string.hibernation_active_fragment_title),
                    getString(R.string.hibernation_active_fragment_description),
                    R.drawable.wizard_android_version,
                    backgroundColorRes
                )
            )
            val fragment = AppIntroFragment.createInstance(
                getString(R.string.hibernation_active_disable_hint_fragment_title),
                getString(R.string.hibernation_active_disable_hint_fragment_description),
                R.drawable.app_hibernation_screenshot_german,
                backgroundColorRes
            )
            addSlide(fragment)
            fragmentActionMap.put(fragment, ::handleRestrictions)
        }
    }

    /**
     * Leaving the explanation slide opens the system battery dialog. The confirm slide that
     * follows is then the next slide the user sees, telling them to accept that dialog.
     */
    private fun addAndroid6Dialogs(android6OptimizationNeeded: Boolean) {
        // Only if there is something to do
        if (android6OptimizationNeeded) {

            // Needed background optimization
            val fragment = AppIntroFragment.createInstance(
                getString(R.string.android6_detected_fragment_title),
                getString(R.string.android6_detected_fragment_description),
                R.drawable.wizard_android_version,
                backgroundColorRes
            )
            addSlide(fragment)
            fragmentActionMap[fragment] = ::showBatteryOptimizationPopup

            // Confirm the dialog coming from the system
            addSlide(
                AppIntroFragment.createInstance(
                    getString(R.string.confirm_dialog_fragment_title),
                    getString(R.string.confirm_dialog_fragment_description),
                    R.drawable.wizard_dialog_confirm,
                    backgroundColorRes
                )
            )
        }
    }

    /**
     * The explanation slide depends on the SDK. On API 29 it uses the Android 10 text. On API 30
     * and above, or in demo mode, it uses the Android 11 text. Below 29 without demo mode, only
     * the detection slide is shown. For example, demo mode on API 28 takes the second branch,
     * while demo mode on API 29 takes the first, whose title has no demo suffix.
     */
    private fun addAndroid10Dialogs(android10OptimizationNeeded: Boolean) {
        if (android10OptimizationNeeded) {
            // Needed background optimization
            addSlide(
                AppIntroFragment.createInstance(
                    getString(R.string.android10_detected_fragment_title)
                            + (if (demoMode) " *Demo Android 11*" else ""),
                    getString(R.string.android10_detected_fragment_description),
                    R.drawable.wizard_android_version,
                    backgroundColorRes
                )
            )

            val fragment: AppIntroFragment? = if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                // Info about what this is going to ask.
                AppIntroFragment.createInstance(
                    getString(R.string.generic_explanation_fragment_title),
                    getString(R.string.android10_alert_window_explanation_fragment_description),
                    R.drawable.wizard_permission_grant,
                    backgroundColorRes
                )
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R || demoMode) {
                // Info about what this is going to ask.
                AppIntroFragment.createInstance(
                    "${getString(R.string.generic_explanation_fragment_title)}${if (demoMode) " *Demo Android 11*" else ""}",
                    getString(R.string.android11_alert_window_explanation_fragment_description),
                    R.drawable.wizard_permission_grant,
                    backgroundColorRes
                )
            } else {
                null
            }

            // A null fragment means this device needs no permission step, so neither the action
            // slide nor the grant slide is added.
            if (fragment != null) {

                addSlide(fragment)
                fragmentActionMap[fragment] = ::showSystemAlertWindowPopup

                // Slide about actually granting permission
                addSlide(
                    AppIntroFragment.createInstance(
                        getString(R.string.generic_please_grant_permission_fragment_title),
                        getString(R.string.generic_please_grant_permission_fragment_description),
                        R.drawable.wizard_permission_grant,
                        backgroundColorRes
                    )
                )
            }
        }
    }

    // Returns:
    // - First: battery optimization needed
    // - Second: android 10 optimization needed
    // - Third: hibernation optimization needed
    private fun checkOptimizationNeed(demoMode: Boolean): Triple<Boolean, Boolean, Boolean> {
        // Demo mode reports every optimization as needed, so the full slide flow can be shown on
        // any device.
        return if (demoMode) {
            Triple(true, true, true)
        } else {
            // Battery optimization is needed when the app is not yet exempt. The Android 10 flag
            // comes from the helper, and the hibernation flag comes straight from the intent
            // extra.
            Triple(
                !BatteryOptimizationHelper.isIgnoringBatteryOptimization(this),
                BackgroundActivityStartPermissionHelper.checkNeedsPermission(this),
                hibernationExtra
            )
        }
    }

    /**
     * Builds the unused-app-restrictions settings intent for this package. It is started with
     * REQUEST_CODE, so any result comes back under that code.
     */
    private fun handleRestrictions() {
        val hibernationIntent =
            IntentCompat.createManageUnusedAppRestrictionsIntent(this, packageName)
        startActivityForResult(hibernationIntent, REQUEST_CODE)
    }

    override fun onSlideChanged(oldFragment: Fragment?, newFragment: Fragment?) {
        super.onSlideChanged(oldFragment, newFragment)
        MyLogger.d(TAG, "Slide changed $newFragment")

        // oldFragment is null on the first display. No action is stored for null, so nothing runs
        // then. An action also runs when the user moves back off its slide, not only forward.
        fragmentActionMap.get(oldFragment)?.let {
            if (!demoMode) {
                it.invoke()
            } else {
                // The toast shows the function reference's string form instead of calling it.
                Toast.makeText(this, "Demo: Calling method: $it", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Closes the wizard once the user presses Done. The first-start flag was already cleared in
     * onCreate, so finishing does not change it.
     */
    override fun onDonePressed(currentFragment: Fragment?) {
        super.onDonePressed(currentFragment)
        MyLogger.d(TAG, "Wizard finished")

        finish()
    }

    private fun showBatteryOptimizationPopup() {
        BatteryOptimizationHelper.askUserToIgnoreOptimization(this)
    }


    /**
     * The toast is shown first so the user already sees the back-button hint when the permission
     * screen opens.
     */
    private fun showSystemAlertWindowPopup() {
        // Inform Toast that behind the scenes back action is needed
        Toast.makeText(
            this,
            getString(R.string.leave_via_back_button_toast),
            Toast.LENGTH_LONG
        ).show()

        BackgroundActivityStartPermissionHelper.askUserToSetPermission(this)
    }

    // Helper for checking multiple booleans
    private fun optimizationNeeded(vararg optimizations: Boolean): Boolean =
        optimizations.any { it }


    companion object {
        // Request code for the unused app restrictions screen
        const val REQUEST_CODE = 14582

        /**
         * The fully qualified class name, used as the log tag.
         */
        val TAG: String = IntroActivity::class.java.getName()
    }
}
