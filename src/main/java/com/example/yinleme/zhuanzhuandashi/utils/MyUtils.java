package com.example.yinleme.zhuanzhuandashi.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.example.yinleme.zhuanzhuandashi.App;

import java.io.File;

public class MyUtils {
    /** now of all, in percent. */
    public static int getDataJinDu(int now, int all) {
        return now * 100 / all;
    }

    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return context.getResources().getDimensionPixelSize(id);
    }

    /** The folder that saved GIFs go into, made if missing, ending in "/". */
    public static String getSaveImagePath() {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "gif");
        dir.mkdirs();
        return dir.getAbsolutePath() + "/";
    }

    /** The first frame of the GIF at path. */
    public static Bitmap getGifBitmap(Context context, String path) {
        return BitmapFactory.decodeFile(path);
    }

    /** Keeps a record of a saved file: its size text under its name, and when it was saved. */
    public static void saveData(String name, long time, String size) {
        App.context.getSharedPreferences("save_data", Context.MODE_PRIVATE).edit()
                .putString(name, size).putLong(name + "_time", time).apply();
    }
}
