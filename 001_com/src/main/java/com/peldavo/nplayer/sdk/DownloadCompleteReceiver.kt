/*
 * On each broadcast, creates DrmAgent, PlaybackInfoRepository and DownloadManager in that order,
 * then hands the intent to DownloadManager.shared.handleDownloadComplete.
 */
package com.peldavo.nplayer.sdk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class DownloadCompleteReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        DrmAgent.create(context)
        PlaybackInfoRepository.create(context)
        DownloadManager.create(context)
        DownloadManager.shared.handleDownloadComplete(intent)
    }
}
