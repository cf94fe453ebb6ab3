package org.lorrefen.apager.android2.model.webhooks

/**
 * id defaults to 0 when omitted, and data-class equality still compares it.
 */
data class WebhookResultData(
    val id: Long = 0,
    val webhookNumber: Int,
    val executionTimestamp: Long,
    val executionResultCode: Int,
    val executionResultString: String = "",
    val executionSuccess: Boolean
)
