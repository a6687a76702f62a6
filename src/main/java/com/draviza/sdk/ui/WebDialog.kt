// A dialog showing one web page under a title.
package com.draviza.sdk.ui

import android.app.Activity
import android.app.AlertDialog
import android.webkit.WebView
import android.webkit.WebViewClient

object WebDialog {
    fun showWebDialog(activity: Activity, title: String, url: String) {
        val webView = WebView(activity)
        // A plain WebViewClient keeps tapped links inside this WebView.
        webView.webViewClient = WebViewClient()
        // The page starts loading before the dialog is built.
        webView.loadUrl(url)
        // OK has no listener, so it only closes the dialog.
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setView(webView)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }
}
