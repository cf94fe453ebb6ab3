/*
 * Outcome of a webhook test: a success flag and a response code.
 */
package org.lorrefen.apager.android2.model.webhooks

data class WebhookTestResult(
    val success: Boolean,
    val responseCode: Int
)
