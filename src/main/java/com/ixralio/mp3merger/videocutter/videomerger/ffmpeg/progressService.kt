/*
 * Receives a total-time string through its start intent, stores it in the shared TotalTime field
 * and stops at once.
 */
package com.ixralio.mp3merger.videocutter.videomerger.ffmpeg

import android.app.Service
import android.content.Intent
import android.os.IBinder

class progressService : Service() {
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        // The !! throws if the intent has no "totaltime" extra.
        TotalTime = intent.getStringExtra("totaltime")!!
        stopSelf()
        return START_NOT_STICKY
    }

    companion object {
        var TotalTime: String = ""
    }
}
