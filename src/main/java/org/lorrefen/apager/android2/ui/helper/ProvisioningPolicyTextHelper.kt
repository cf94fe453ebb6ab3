package org.lorrefen.apager.android2.ui.helper

import android.content.Context
import android.os.Build
import android.text.Html
import android.text.Spanned
import de.jaldavo.firemergency.fe2.data.ProvisioningData
import org.lorrefen.apager.android2.R
import org.lorrefen.apager.android2.logging.MyLogger

class ProvisioningPolicyTextHelper(private val context: Context, private val provisioningData: ProvisioningData) {

    private val TAG = "ProvisioningPolicyTextHelper"

    /**
     * Build a policy text which is shown to the user before connecting. This requires
     * information from the provisioning data call.
     * The formatting of the returned string depends on the content of the provisioning data
     * which is made available to this class.
     *
     * @return A text giving the user a chance to read link(s) to data protection and terms of use.
     */
    fun getPolicyText(): Spanned {

        val termsOfUsage = provisioningData.termsOfUsageUrl
        val dataProtection = provisioningData.dataProtectionDeclarationUrl
        val htmlDataPrivacyLink = "<a href=\"%s\">%s</a>"
        // Both links are built even when their URL is empty; the branches below pick which ones
        // appear.
        val dataPrivacyLink = java.lang.String.format(htmlDataPrivacyLink, dataProtection, context.getString(R.string.privacy_policy))
        val htmlTermsOfUsageLink = "<a href=\"%s\">%s</a>"
        val termsOfUsageLink = java.lang.String.format(htmlTermsOfUsageLink, termsOfUsage, context.getString(R.string.provisioning_terms_of_usage))
        val policyText: String
        // With only a privacy URL, or with neither URL, the last branch runs. With neither, it
        // still emits the privacy link with an empty href.
        if (termsOfUsage.isNotEmpty() && dataProtection.isNotEmpty()) {
            policyText = context.getString(R.string.policy_accept) + " " + dataPrivacyLink + " " + context.getString(R.string.policy_accept_combination) + " " + termsOfUsageLink + " " + context.getString(R.string.provisioning_origin_hint)
        } else if (termsOfUsage.isNotEmpty()) {
            policyText = context.getString(R.string.policy_accept) + " " + termsOfUsageLink + " " + context.getString(R.string.provisioning_origin_hint)
        } else {
            policyText = context.getString(R.string.policy_accept) + " " + dataPrivacyLink + " " + context.getString(R.string.provisioning_origin_hint)
        }
        // This logs the full HTML, including both URLs.
        MyLogger.d(TAG, "Policy text: $policyText")

        val fromHtml: Spanned = fromHtml(policyText)
        return fromHtml
    }

    /**
     * The functionality for creating a Spanned out of the given string was deprecated in the Android API.
     * Therefore, we fetch the recommended Android functionality and simply use it as the unified return value for
     * creating that data type.
     */
    private fun fromHtml(source: String): Spanned {
        // FROM_HTML_MODE_LEGACY renders the same way as the deprecated single-argument call, so
        // the output matches across API levels.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY)
        } else {
            @Suppress("DEPRECATION")
            Html.fromHtml(source)
        }
    }

}
