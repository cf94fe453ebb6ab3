/*
 * Immutable pair of unit and keyword strings for a webhook request.
 */
package org.lorrefen.apager.android2.model.webhooks

data class WebhookRequestPayload(val unit: String, val keyword: String)
