/*
 * Base of every screen: an AppCompatActivity, so the per-app language that AppLanguage.apply sets through
 * AppCompatDelegate reaches each screen.
 */
package com.velritra.native421

import androidx.appcompat.app.AppCompatActivity

abstract class LocalizedActivity : AppCompatActivity()
