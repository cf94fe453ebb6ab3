package org.lorrefen.apager.android2.model.webhooks

/**
 * The two AsParam names are nullable independently of the transferKeyword and transferUnitCode
 * flags.
 */
data class WebhookData(
    val webhookNumber: Int,
    val webhookUrl: String,
    val httpMode: EWebhookHttpModes,
    val transferKeyword: Boolean,
    val transferUnitCode: Boolean,
    val transferUnitCodeAsParam: String?,
    val transferKeywordAsParam: String?
)
