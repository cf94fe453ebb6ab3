/*
 * The two HTTP methods a stored webhook can be configured with.
 */
package org.lorrefen.apager.android2.model.webhooks

enum class EWebhookHttpModes {
    GET, POST
}
