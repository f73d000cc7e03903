/*
 * Gates activities on two flags in the application's shared preferences: the guest-mode flag and
 * the registration-complete flag. Guest checks come in three strengths: blockGuest only shows a
 * toast, requireAccount shows a toast and finishes the activity, and promptUpgrade offers a dialog
 * that leads to EditProfileActivity. requireRegistered sends unregistered users to LoginActivity
 * in a fresh task.
 */
package com.velritra.native421

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.widget.Toast

object AccountRegistrationGate {

    fun isGuest(context: Context): Boolean {
        // Casts the application to PianoApplication, and treats a missing key as not a guest.
        return (context.applicationContext as PianoApplication).state.prefs.getBoolean("游客模式", false)
    }

    /** 游客只读：阻止写入操作 */
    fun blockGuest(activity: Activity): Boolean {
        // A true result means the write was blocked, so the caller should stop.
        if (!isGuest(activity)) return false
        Toast.makeText(activity, R.string.guest_read_only, Toast.LENGTH_SHORT).show()
        return true
    }

    /** 完整功能：游客模式下提示登录并关闭页面 */
    fun requireAccount(activity: Activity): Boolean {
        // True means the caller may go on; on false the activity is already finishing.
        if (!isGuest(activity)) return true
        Toast.makeText(activity, R.string.guest_needs_login, Toast.LENGTH_LONG).show()
        activity.finish()
        return false
    }

    /** 游客升级提示 */
    fun promptUpgrade(activity: Activity): Boolean {
        // True only when the dialog was shown; navigation happens later, on the positive button.
        if (!isGuest(activity)) return false
        AlertDialog.Builder(activity)
            .setTitle(R.string.guest_upgrade_title)
            .setMessage(R.string.guest_upgrade_message)
            .setNegativeButton(R.string.guest_upgrade_later, null)
            .setPositiveButton(R.string.guest_upgrade_go) { _, _ ->
                activity.startActivity(Intent(activity, EditProfileActivity::class.java))
            }.show()
        return true
    }

    fun openRegistration(activity: Activity) {
        activity.startActivity(Intent(activity, EditProfileActivity::class.java))
    }

    /** 未完成注册时跳转登录页并关闭当前页面 */
    fun requireRegistered(activity: Activity): Boolean {
        val prefs = (activity.application as PianoApplication).state.prefs
        // A missing flag counts as not registered.
        return if (prefs.getBoolean("APP注册完成", false)) {
            true
        } else {
            // 仍走登录流程
            activity.startActivity(
                Intent(activity, LoginActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            )
            // The clear-task flag leaves LoginActivity as the only screen, and finishing this
            // activity ends it as well.
            activity.finish()
            false
        }
    }
}
