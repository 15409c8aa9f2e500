package com.example.yinleme.zhuanzhuandashi.activity.ui.activity.kt

import android.media.MediaPlayer
import com.example.yinleme.zhuanzhuandashi.utils.MyLogUtils

/** Logs a playback error and leaves it unhandled, so the completion listener runs next. */
class PlayerErrorListener : MediaPlayer.OnErrorListener {
    override fun onError(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
        MyLogUtils.testLog("player error what==$what/extra==$extra")
        return false
    }
}
