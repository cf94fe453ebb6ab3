/*
 * Lets the user edit, test, save and delete one numbered webhook. onCreate reads the number from
 * the intent, binds every view and observer in setupView, then asks the view model to load. Stored
 * data arrives through the dbLoadResult observer and fills the form in refreshGui. Each edit to
 * the URL, parameter keys, checkboxes or GET/POST switch calls updatePreview, which decides which
 * key fields are enabled and renders a sample request. Save, delete and test read the form through
 * createWebhookDataFromUi and pass it to the view model; test and execution outcomes come back
 * through LiveData observers.
 */
package org.lorrefen.apager.android2.ui

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.activity.viewModels
import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.lifecycleScope

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

import org.lorrefen.apager.android2.ApagerActivity
import org.lorrefen.apager.android2.R
import org.lorrefen.apager.android2.logging.MyLogger
import org.lorrefen.apager.android2.model.webhooks.EWebhookHttpModes
import org.lorrefen.apager.android2.model.webhooks.WebhookData
import org.lorrefen.apager.android2.model.webhooks.WebhookRequestPayload
import org.lorrefen.apager.android2.model.webhooks.WebhookResultData
import org.lorrefen.apager.android2.util.DateTimeFormatter
import org.lorrefen.apager.android2.viewmodels.ConfigureWebhookActivityViewModel

class ConfigureWebhookActivity : ApagerActivity() {

	/**
	 * Obtained through the viewModels delegate, so it is scoped to this activity and kept across
	 * configuration changes; its LiveData fields drive every form refresh.
	 */
	private val viewModel: ConfigureWebhookActivityViewModel by viewModels()

	private lateinit var textViewWebhookHeading: TextView
	private lateinit var textViewWebhookPreview: TextView
	private lateinit var textViewLastExecution1: TextView
	private lateinit var textViewLastExecution2: TextView
	private lateinit var textViewLastExecution3: TextView
	/**
	 * The three last-execution views in display order; setExecutionResult writes to them by list
	 * index, so only indices 0 to 2 are valid.
	 */
	private lateinit var executionTextViews: List<TextView>
	private lateinit var textViewWebhookTestResult: TextView
	private lateinit var linearLayoutExecutionResult: View

	private lateinit var editTextWebhookUrl: EditText

	private lateinit var textInputLayoutWebhookTransferKeywordQueryParamKey: TextInputLayout
	private lateinit var editTextWebhookTransferKeywordQueryParamKey: TextInputEditText

	private lateinit var textInputLayoutWebhookTransferUnitCodeQueryParamKey: TextInputLayout
	private lateinit var editTextWebhookTransferUnitCodeQueryParamKey: TextInputEditText

	private lateinit var buttonTestWebhook: Button
	private lateinit var buttonShowPreviousResults: Button

	private lateinit var switchWebhookGetPost: SwitchCompat
	private lateinit var checkboxTransferKeyword: CheckBox
	private lateinit var checkboxTransferUnitCode: CheckBox

	/**
	 * Identifies the webhook in the heading and in every load, save, delete and test call.
	 */
	private var webhookNumber = 0

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_configure_webhook)

		// Becomes -1 when the extra is absent, and that -1 is then passed to load, save and
		// delete.
		webhookNumber = intent.getIntExtra("webhook_nr", -1)

		MyLogger.i(TAG, "Configure webhook '$webhookNumber'")

		supportActionBar?.title = getString(R.string.activityConfigureWebhook, webhookNumber)
		supportActionBar?.setDisplayHomeAsUpEnabled(true)

		setupView()
		viewModel.load(webhookNumber)
	}

	override fun onCreateOptionsMenu(menu: Menu?): Boolean {
		val inflater: MenuInflater = menuInflater
		// Inflates the group-rule menu; only its save and delete item ids are handled in
		// onOptionsItemSelected.
		inflater.inflate(R.menu.menu_groups_edit, menu)
		return true
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		return when (item.itemId) {
			R.id.action_save_group_rule -> {
				MyLogger.d(TAG, "Saving webhook")
				// Saves whatever the form holds; nothing here checks the URL or blocks empty
				// parameter keys.
				save(createWebhookDataFromUi())
				true
			}
			R.id.action_delete_group_rule -> {
				MyLogger.i(TAG, "Deleting webhook")
				delete()
				true
			}
			android.R.id.home -> {
				// The Up arrow behaves like Back and discards unsaved edits.
				super.onBackPressed()
				true
			}
			else -> {
				super.onOptionsItemSelected(item)
			}
		}
	}

	private fun delete() {
		// The delete runs on the IO dispatcher and is awaited, so finish runs on the main thread
		// only after viewModel.delete has returned.
		lifecycleScope.launch(Dispatchers.Main) {
			val queue = async(Dispatchers.IO) {
				viewModel.delete(webhookNumber)
			}
			queue.await()
			MyLogger.d(TAG, "Delete done")
			finish()
		}
	}

	private fun createWebhookDataFromUi(): WebhookData {
		// Arguments are positional: after the two checkbox flags (keyword, then unit code), the
		// unit-code key comes before the keyword key, so any change must keep WebhookData's
		// constructor order. Keys are read even from disabled fields.
		return WebhookData(
			webhookNumber,
			editTextWebhookUrl.text.toString(),
			if (switchWebhookGetPost.isChecked) EWebhookHttpModes.POST else EWebhookHttpModes.GET,
			checkboxTransferKeyword.isChecked,
			checkboxTransferUnitCode.isChecked,
			editTextWebhookTransferUnitCodeQueryParamKey.text.toString(),
			editTextWebhookTransferKeywordQueryParamKey.text.toString()
		)
	}

	private fun save(webhookData: WebhookData) {

		// The toast below is shown right after this call, regardless of how the save turns out.
		viewModel.save(webhookData)

		Toast.makeText(this, R.string.webhook_saved, Toast.LENGTH_SHORT).show()
	}

	private fun setupView() {
		textViewWebhookHeading = findViewById(R.id.textViewWebhookHeading)
		// Shows GET until stored data or the switch says otherwise.
		textViewWebhookHeading.text = getHeaderText(EWebhookHttpModes.GET)

		textViewLastExecution1 = findViewById(R.id.textViewLastExecution1)
		textViewLastExecution2 = findViewById(R.id.textViewLastExecution2)
		textViewLastExecution3 = findViewById(R.id.textViewLastExecution3)
		executionTextViews = listOf(
			textViewLastExecution1,
			textViewLastExecution2,
			textViewLastExecution3
		)

		editTextWebhookUrl = findViewById(R.id.editTextWebhookURL)
		// The URL watcher only refreshes the preview; it does no validation.
		editTextWebhookUrl.addTextChangedListener(object : TextWatcher {
			override fun afterTextChanged(s: Editable?) {
			}

			override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
			}

			override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
				updatePreview()
			}
		})

		textInputLayoutWebhookTransferKeywordQueryParamKey =
			findViewById(R.id.textInputLayoutWebhookTransferKeywordQueryParamKey)
		editTextWebhookTransferKeywordQueryParamKey =
			findViewById(R.id.editTextWebhookTransferKeywordQueryParamKey)
		// An empty key shows an error on its layout, but the error does not stop save or test.
		editTextWebhookTransferKeywordQueryParamKey.addTextChangedListener(object : TextWatcher {
			override fun afterTextChanged(s: Editable?) {
				if (s != null) {
					val isError = s.isEmpty()
					if (isError) {
						setError(textInputLayoutWebhookTransferKeywordQueryParamKey, true)
					} else {
						setError(textInputLayoutWebhookTransferKeywordQueryParamKey, false)
					}
				}
			}

			override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
			}

			override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
				updatePreview()
			}
		})
		// Both key fields start disabled; updatePreview enables them only in GET mode with the
		// matching checkbox set.
		editTextWebhookTransferKeywordQueryParamKey.isEnabled = false

		textInputLayoutWebhookTransferUnitCodeQueryParamKey =
			findViewById(R.id.textInputLayoutWebhookTransferUnitCodeQueryParamKey)
		editTextWebhookTransferUnitCodeQueryParamKey =
			findViewById(R.id.editTextWebhookTransferUnitCodeQueryParamKey)
		editTextWebhookTransferUnitCodeQueryParamKey.addTextChangedListener(object : TextWatcher {
			override fun afterTextChanged(s: Editable?) {
				if (s != null) {
					val isError = s.isEmpty()
					if (isError) {
						setError(textInputLayoutWebhookTransferUnitCodeQueryParamKey, true)
					} else {
						setError(textInputLayoutWebhookTransferUnitCodeQueryParamKey, false)
					}
				}
			}

			override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
			}

			override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
				updatePreview()
			}
		})
		editTextWebhookTransferUnitCodeQueryParamKey.isEnabled = false

		textViewWebhookPreview = findViewById(R.id.textViewWebhookUrlPreview)

		checkboxTransferKeyword = findViewById(R.id.checkBoxTransferKeyword)
		// Toggling either checkbox reruns updatePreview, which also recomputes whether the
		// matching key field is enabled.
		checkboxTransferKeyword.setOnCheckedChangeListener { buttonView, isChecked ->
			updatePreview()
		}
		checkboxTransferUnitCode = findViewById(R.id.checkBoxTransferUnitCode)
		checkboxTransferUnitCode.setOnCheckedChangeListener { buttonView, isChecked ->
			updatePreview()
		}

		switchWebhookGetPost = findViewById(R.id.switchWebhookGetPost)
		// A checked switch means POST; the heading and the preview both follow it.
		switchWebhookGetPost.setOnCheckedChangeListener { buttonView, isChecked ->
			textViewWebhookHeading.text =
				getHeaderText(if (isChecked) EWebhookHttpModes.POST else EWebhookHttpModes.GET)
			updatePreview()
		}


		// A null value leaves the form as it is.
		viewModel.dbLoadResult.observe(this) {
			if (it != null) {
				MyLogger.d(TAG, "New data in observer: $it")
				refreshGui(it)
			}
		}

		viewModel.executionResult.observe(this) {
			MyLogger.d(TAG, "Execution result from db: $it")
			// Each entry fills the slot at its index, so the list may hold at most three entries.
			if (it.isNotEmpty()) {
				it.forEachIndexed { index, webhookResultData ->
					setExecutionResult(index, webhookResultData)
				}
			}
		}

		// Webhook test
		buttonTestWebhook = findViewById(R.id.buttonTestWebhook)
		buttonTestWebhook.setOnClickListener {
			testWebhook()
		}
		// Reports success or failure with the response code, for tests the view model accepted.
		viewModel.testResult.observe(this) {
			MyLogger.i(TAG, "Webhook test result: $it")
			val resultString = getString(
				R.string.webhook_test_result,
				getString(if (it.success) R.string.successful else R.string.not_successful),
				it.responseCode
			)
			showTestResult(resultString)
		}

		linearLayoutExecutionResult = findViewById(R.id.linearLayoutExecutionResult)
		buttonShowPreviousResults = findViewById(R.id.buttonShowPreviousResults)
		buttonShowPreviousResults.setOnClickListener {
			// show/hide the last execution results
			linearLayoutExecutionResult.visibility =
				if (linearLayoutExecutionResult.visibility == View.INVISIBLE) View.VISIBLE else View.INVISIBLE
		}

		textViewWebhookTestResult = findViewById(R.id.textViewWebhookTestResult)
	}

	/**
	 * Sets the too-short message for an empty key, or clears the error with null.
	 */
	private fun setError(textInputLayout: TextInputLayout, isError: Boolean) {
		if (isError) {
			textInputLayout.error = getString(R.string.webhook_query_param_input_too_short)
		} else {
			textInputLayout.error = null
		}
	}

	private fun setExecutionResult(index: Int, data: WebhookResultData) {

		val resultString = getString(
			R.string.webhook_test_result,
			getString(if (data.executionSuccess) R.string.successful else R.string.not_successful),
			data.executionResultCode
		)
		val executionString = if (data.executionSuccess) {
			getString(R.string.webhook_executed_for, data.executionResultString)
		} else {
			getString(R.string.webhook_not_executed_for, data.executionResultString)
		}

		// Produces the timestamp, then ": result.", then the executed or not-executed line below
		// it.
		executionTextViews[index].text =
			DateTimeFormatter.formatTimestamp(data.executionTimestamp) + ": $resultString.\n$executionString"
	}

	private fun testWebhook() {
		// Hides the previous result before running a new test.
		textViewWebhookTestResult.visibility = View.GONE
		textViewWebhookTestResult.text = ""

		val resultExecutable = viewModel.testWebhook(createWebhookDataFromUi())

		// When the view model rejects the data, the invalid-URL message is shown at once;
		// otherwise the outcome arrives later through the testResult observer.
		if (!resultExecutable) {
			val resultString = getString(R.string.webhook_invalid_url)
			showTestResult(resultString)
		}
	}

	private fun showTestResult(resultString: String) {
		textViewWebhookTestResult.visibility = View.VISIBLE
		textViewWebhookTestResult.text = resultString
	}

	/**
	 * The setText calls and check changes fire the listeners from setupView, so updatePreview
	 * reruns. The last setText reruns it after the isEnabled assignments, so its GET-only rule
	 * decides the final state: in POST mode both key fields end up disabled.
	 */
	private fun refreshGui(webhookData: WebhookData) {
		MyLogger.d(TAG, "Stored data available, refreshing gui")

		textViewWebhookHeading.text = getHeaderText(webhookData.httpMode)
		editTextWebhookUrl.setText(webhookData.webhookUrl)
		switchWebhookGetPost.isChecked = webhookData.httpMode == EWebhookHttpModes.POST

		checkboxTransferKeyword.isChecked = webhookData.transferKeyword
		checkboxTransferUnitCode.isChecked = webhookData.transferUnitCode

		editTextWebhookTransferKeywordQueryParamKey.isEnabled = webhookData.transferKeyword
		editTextWebhookTransferKeywordQueryParamKey.setText(
			webhookData.transferKeywordAsParam ?: "keyword"
		)

		editTextWebhookTransferUnitCodeQueryParamKey.isEnabled = webhookData.transferUnitCode
		editTextWebhookTransferUnitCodeQueryParamKey.setText(
			webhookData.transferUnitCodeAsParam ?: "unit"
		)
	}

	private fun getHeaderText(httpMode: EWebhookHttpModes): String {
		// For example, webhook 2 in POST mode gives "2 - HTTP POST".
		return "$webhookNumber - ${if (httpMode == EWebhookHttpModes.GET) "HTTP GET" else "HTTP POST"}"
	}

	/**
	 * Sets the enabled state of both key fields, then builds the preview text from the URL and the
	 * chosen mode. In GET mode, with URL U, only the unit-code box checked and unit key u, the
	 * keyword field is disabled and falls back to its default, giving "U?u=unit1&keyword=".
	 */
	private fun updatePreview() {
		editTextWebhookTransferUnitCodeQueryParamKey.isEnabled =
			!switchWebhookGetPost.isChecked && checkboxTransferUnitCode.isChecked
		editTextWebhookTransferKeywordQueryParamKey.isEnabled =
			!switchWebhookGetPost.isChecked && checkboxTransferKeyword.isChecked

		// Get param key or default
		val unitQueryParam =
			if (editTextWebhookTransferUnitCodeQueryParamKey.isEnabled) editTextWebhookTransferUnitCodeQueryParamKey.text.toString() else "unit"
		// A disabled field uses its default even if it holds other text.
		val keywordQueryParam =
			if (editTextWebhookTransferKeywordQueryParamKey.isEnabled) editTextWebhookTransferKeywordQueryParamKey.text.toString() else "keyword"

		val webhookUrl = editTextWebhookUrl.text.toString()

		// In GET mode, query parameters appear only when at least one box is checked. Both
		// parameters are then always listed, with the fixed sample values unit1 and B3 for checked
		// boxes and empty values for unchecked ones.
		val params = if (!switchWebhookGetPost.isChecked) {
			if (checkboxTransferKeyword.isChecked || checkboxTransferUnitCode.isChecked) {
				val unit = "?$unitQueryParam=${if (checkboxTransferUnitCode.isChecked) "unit1" else ""}&$keywordQueryParam=${if (checkboxTransferKeyword.isChecked) "B3" else ""}"
				unit
			} else {
				""
			}
		} else {
			// In POST mode the sample values go into a Gson-serialised WebhookRequestPayload, unit
			// first, and unchecked fields become empty strings; the custom keys are not used.
			val payloadJson = Gson().toJson(
				WebhookRequestPayload(
					if (checkboxTransferUnitCode.isChecked) "unit1" else "",
					if (checkboxTransferKeyword.isChecked) "B3" else ""
				)
			)
			" Payload: $payloadJson"
		}

		val webhookPreview = "$webhookUrl$params"
		textViewWebhookPreview.text = webhookPreview
	}

	companion object {
		/**
		 * Tag used by every MyLogger call in this activity.
		 */
		val TAG: String = ConfigureWebhookActivity::class.java.simpleName
	}

}
