/*
 * Stand-in for a video range bar library that no registry serves: it reads frames spread over a
 * video for its context (a VideoImageCallBack), draws them, and reports its two handles, which
 * touch moves, as fractions 0..1 of the clip.
 */
package com.github.video.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.example.yinleme.zhuanzhuandashi.inface.VideoImageCallBack;

import java.io.IOException;

public class VideoRangeSeekBar extends View {
    /** How many frames setVideoPath reads. */
    public static final int FRAME_COUNT = 10;

    public interface VideoRangeSeekBarListener {
        void onLeftProgressChanged(float progress);

        void onRightProgressChanged(float progress);

        void didStopDragging();

        void didStartDragging();

        void onPlayProgressChanged(float progress);
    }

    private final Bitmap[] frames = new Bitmap[FRAME_COUNT];
    private final Paint paint = new Paint();
    private final Rect cell = new Rect();
    private VideoRangeSeekBarListener listener;
    private float left = 0f;
    private float right = 1f;
    private boolean draggingLeft;

    public VideoRangeSeekBar(Context context) {
        super(context);
    }

    public void setOnVideoRangeSeekBarListener(VideoRangeSeekBarListener listener) {
        this.listener = listener;
    }

    /**
     * Reads FRAME_COUNT frames at even steps of the duration off the main thread and hands each to
     * the context on the main thread as onBitMap(frame, i, FRAME_COUNT) (a frame may be null),
     * then calls onFinish(). The caller shows dialog and closes it in onFinish.
     */
    public void setVideoPath(final String path, ProgressDialog dialog) {
        final VideoImageCallBack callBack = (VideoImageCallBack) getContext();
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(path);
            long durationUs = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) * 1000;
            for (int i = 0; i < FRAME_COUNT; i++) {
                final int number = i;
                final Bitmap frame = retriever.getFrameAtTime(durationUs * i / FRAME_COUNT);
                main.post(() -> {
                    frames[number] = frame;
                    invalidate();
                    callBack.onBitMap(frame, number + 1, FRAME_COUNT);
                });
            }
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
            main.post(callBack::onFinish);
        }).start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        for (int i = 0; i < FRAME_COUNT; i++) {
            cell.set(i * w / FRAME_COUNT, 0, (i + 1) * w / FRAME_COUNT, h);
            if (frames[i] != null) canvas.drawBitmap(frames[i], null, cell, null);
        }
        paint.setColor(0x99000000);
        canvas.drawRect(0, 0, left * w, h, paint);
        canvas.drawRect(right * w, 0, w, h, paint);
        paint.setColor(0xFFFFC107);
        float handle = h / 6f;
        canvas.drawRect(left * w, 0, left * w + handle, h, paint);
        canvas.drawRect(right * w - handle, 0, right * w, h, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = Math.max(0f, Math.min(1f, event.getX() / getWidth()));
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                draggingLeft = Math.abs(x - left) <= Math.abs(x - right);
                listener.didStartDragging();
                break;
            case MotionEvent.ACTION_MOVE:
                if (draggingLeft) {
                    left = Math.min(x, right);
                    listener.onLeftProgressChanged(left);
                } else {
                    right = Math.max(x, left);
                    listener.onRightProgressChanged(right);
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                listener.didStopDragging();
                break;
        }
        return true;
    }
}
