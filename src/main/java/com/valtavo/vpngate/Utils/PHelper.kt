/*
 * Wraps the app's default SharedPreferences, giving each setting a getter and a setter that share
 * one key. Setters use apply, so later reads see the change at once while the write to disk
 * happens in the background. logout clears the account and purchase keys together.
 */
package com.valtavo.vpngate.Utils

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

class PHelper(context: Context) {
    private val mPreferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    /**
     * Defaults to true until setFirstLaunch stores a value; shouldLaunchIntro likewise defaults to
     * true.
     */
    fun isFirstLaunch(): Boolean {
        return mPreferences.getBoolean("is_first_launch", true)
    }

    fun setFirstLaunch(flag: Boolean) {
        mPreferences.edit().putBoolean("is_first_launch", flag).apply()
    }

    fun isPremium(): Boolean {
        return mPreferences.getBoolean("is_premium", false)
    }

    fun setPremium(flag: Boolean) {
        mPreferences.edit().putBoolean("is_premium", flag).apply()
    }

    fun getPackageId(): String? {
        return mPreferences.getString("package_id", null)
    }

    fun setPackageId(packageId: String?) {
        mPreferences.edit().putString("package_id", packageId).apply()
    }

    fun setEmail(email: String?) {
        mPreferences.edit().putString("email", email).apply()
    }

    fun getEmail(): String? {
        return mPreferences.getString("email", null)
    }

    fun setPurchaseToken(token: String?) {
        mPreferences.edit().putString("purchase_token", token).apply()
    }

    fun getPurchaseToken(): String? {
        return mPreferences.getString("purchase_token", null)
    }

    fun setDuration(duration: Int) {
        mPreferences.edit().putInt("duration", duration).apply()
    }

    /**
     * Returns 0 when no duration was ever stored or after logout.
     */
    fun getDuration(): Int {
        return mPreferences.getInt("duration", 0)
    }

    fun isLogin(): Boolean {
        return mPreferences.getBoolean("login", false)
    }

    fun setLogin(login: Boolean) {
        mPreferences.edit().putBoolean("login", login).apply()
    }

    fun setShouldLaunchIntro(flag: Boolean) {
        mPreferences.edit().putBoolean("launch_intro", flag).apply()
    }

    fun shouldLaunchIntro(): Boolean {
        return mPreferences.getBoolean("launch_intro", true)
    }

    /**
     * Resets login, duration, token, email, package id and premium, but keeps the first-launch and
     * intro flags.
     */
    fun logout() {
        setLogin(false)
        setDuration(0)
        setPurchaseToken(null)
        setEmail(null)
        setPackageId(null)
        setPremium(false)
    }

}
