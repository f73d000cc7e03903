/*
 * Shows a form built by E4AFormRenderer, picked by the EXTRA_FORM string extra, and falls back to
 * the main window's name when that extra is absent.
 */
package com.velritra.native421

import android.os.Bundle

class FormActivity : LocalizedActivity() {
    companion object {
        const val EXTRA_FORM = "form_name"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val formName = intent.getStringExtra(EXTRA_FORM) ?: "主窗口"
        setContentView(E4AFormRenderer(this).render(formName))
    }
}
