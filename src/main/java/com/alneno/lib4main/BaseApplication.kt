/*
 * Publishes the running Application as the static appContext as soon as onCreate runs.
 */
package com.alneno.lib4main

import android.app.Application
import android.content.Context

open class BaseApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        appContext = this
    }

    companion object {
        lateinit var appContext: Context
    }
}
