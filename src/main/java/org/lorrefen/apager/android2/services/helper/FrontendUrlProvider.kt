package org.lorrefen.apager.android2.services.helper

/**
 * Returns the frontend for production and staging/dev
 */
object FrontendUrlProvider {
    // Firebase/Hosting URL (DEV: -development suffix)
    // This is the name before the hosting domain
    const val host = "frontend-app"

    /**
     * Returns only the host name, without a scheme. Non-production adds "-development" to the
     * first label: "frontend-app-development.firebaseapp.example".
     */
    fun getFrontendUrlHostOnly(production: Boolean): String {
        return if (production) {
            // Firebase/Hosting URL
            "$host.firebaseapp.example"
        } else {
            // Firebase/Hosting URL
            "$host-development.firebaseapp.example"
        }
    }
}
