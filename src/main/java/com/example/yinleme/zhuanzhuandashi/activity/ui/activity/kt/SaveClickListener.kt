package com.example.yinleme.zhuanzhuandashi.activity.ui.activity.kt

import android.view.View
import java.util.Locale

/**
 * Saves the chosen range: startTime/endTime (microseconds) become seconds for ffmpeg's -ss/-to,
 * the conversion runs off the main thread, then handler message 1 reports it.
 */
class SaveClickListener(val activity: TestViewActivity) : View.OnClickListener {
    override fun onClick(p0: View?) {
        activity.startStr = String.format(Locale.US, "%.3f", activity.startTime / 1000000.0)
        activity.endStr = String.format(Locale.US, "%.3f", activity.endTime / 1000000.0)
        activity.showDialog()
        Thread(Runnable {
            activity.videoToGif()
            activity.handler.sendEmptyMessage(1)
        }).start()
    }
}
