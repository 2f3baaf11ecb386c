/*
 * Static helpers: string settings kept in the private "settings" preferences, conversion between
 * seconds and clock text (used for display and for ffmpeg progress), soft keyboard control, and
 * files under Config.PATH and Config.PATH1.
 */
package com.ixralio.mp3merger.videocutter.videomerger.untils

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import java.io.File

object Toolbox {

    private const val SETTINGS = "settings"

    @JvmStatic
    fun getSetting(context: Context, key: String): String? {
        // A key that was never saved returns the empty default, not null.
        return context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE).getString(key, "")
    }

    @JvmStatic
    fun saveSettings(context: Context, key: String, value: String) {
        context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE).edit().putString(key, value).apply()
    }

    /**
     * Seconds as text, such as "75" or "12.5", to "mm:ss", or "hh:mm:ss" from one hour on.
     */
    @JvmStatic
    fun converTime(seconds: String): String {
        val total = try {
            // Fractions are cut off and unparsable text counts as 0. "3725" is 1 h 2 min 5 s, so
            // "01:02:05"; "12.5" gives "00:12"; "abc" gives "00:00".
            seconds.toFloat().toInt()
        } catch (e: NumberFormatException) {
            0
        }
        val hours = total / 3600
        val minutes = total % 3600 / 60
        val secs = total % 60
        return if (hours > 0) String.format("%02d:%02d:%02d", hours, minutes, secs)
        else String.format("%02d:%02d", minutes, secs)
    }

    /**
     * "hh:mm:ss", as ffmpeg prints after "time=", to seconds.
     */
    @JvmStatic
    fun getTimeCurent(time: String): Double {
        val parts = time.split(":")
        var seconds = 0.0
        for (part in parts) {
            // Folds the fields in base 60, so "01:02:03" gives (1 * 60 + 2) * 60 + 3 = 3723.0. A
            // non-numeric field throws NumberFormatException, which the progress callback catches.
            seconds = seconds * 60 + part.toDouble()
        }
        return seconds
    }

    @JvmStatic
    fun hideSoftKeyboard(activity: Activity, view: View) {
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    @JvmStatic
    fun showSoftKeybroad(activity: Activity) {
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
    }

    /**
     * True when no file of that name is saved in Config.PATH yet.
     */
    @JvmStatic
    fun checkFileExists(name: String): Boolean {
        return !File(Config.PATH, name).exists()
    }

    @JvmStatic
    fun generateNoteOnSD(context: Context, fileName: String, text: String) {
        val folder = File(Config.PATH1)
        // Creates the work folder on first use. The file is then written whole, replacing any
        // earlier content.
        if (!folder.exists()) {
            folder.mkdirs()
        }
        File(folder, fileName).writeText(text)
    }
}
