package com.belmemex.todo

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.webkit.WebView

/**
 * Shows the help page; the menu opens it only when a network is available.
 */
class HelpActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_help)
        findViewById<WebView>(R.id.wv_help).loadUrl(getString(R.string.help_url))
    }
}
