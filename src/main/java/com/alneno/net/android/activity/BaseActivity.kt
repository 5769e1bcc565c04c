/*
 * Activity base class that attaches itself to adManager and sets the status bar color in onCreate,
 * then detaches in onDestroy; clearAds gives callers a way to clear that manager.
 */
package com.alneno.net.android.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.alneno.net.android.R
import unnamed.ActivityHelper
import unnamed.AdManager

open class BaseActivity : AppCompatActivity() {
    @JvmField
    var adManager: AdManager = AdManager.getInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        adManager.attach(this)
        window?.statusBarColor = resources.getColor(R.color.b5)
        ActivityHelper.setup(this, 3)
    }

    override fun onResume() {
        super.onResume()
    }

    fun clearAds() {
        adManager.clear()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Undoes the attach made in onCreate.
        adManager.detach(this)
    }

}
