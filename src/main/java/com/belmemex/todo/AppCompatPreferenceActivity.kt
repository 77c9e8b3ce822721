/*
 * Routes a framework preference screen's lifecycle and content through an AppCompatDelegate that
 * is created on first use, so subclasses get AppCompat views and theming. The later callbacks run
 * the framework step first and then forward to the delegate.
 */
package com.belmemex.todo

import android.os.Bundle
import android.preference.PreferenceActivity
import android.support.v7.app.AppCompatDelegate

/**
 * A PreferenceActivity that takes its window, action bar and content through AppCompat.
 */
abstract class AppCompatPreferenceActivity : PreferenceActivity() {

    private val delegate: AppCompatDelegate by lazy { AppCompatDelegate.create(this, null) }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The view factory must be installed before super.onCreate inflates anything, or the views
        // are built without AppCompat.
        delegate.installViewFactory()
        delegate.onCreate(savedInstanceState)
        super.onCreate(savedInstanceState)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        delegate.onPostCreate(savedInstanceState)
    }

    override fun setContentView(layoutResID: Int) {
        delegate.setContentView(layoutResID)
    }

    override fun onPostResume() {
        super.onPostResume()
        delegate.onPostResume()
    }

    override fun onStop() {
        super.onStop()
        delegate.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        delegate.onDestroy()
    }
}
