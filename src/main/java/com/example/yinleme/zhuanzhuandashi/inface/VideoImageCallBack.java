package com.example.yinleme.zhuanzhuandashi.inface;

import android.graphics.Bitmap;

/** Receives the frames read from a video, then the end of the reading. */
public interface VideoImageCallBack {
    void onBitMap(Bitmap bitmap, int nowNumber, int allNumber);

    void onFinish();
}
