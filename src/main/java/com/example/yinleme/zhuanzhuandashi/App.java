/*
 * Holds process-wide state: the application context, set in onCreate, and static lists that
 * screens share. context stays null until onCreate runs, and MyToastUtils depends on it.
 */
package com.example.yinleme.zhuanzhuandashi;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class App extends Application {
    /** Frames handed on to the GIF editor. */
    public static List<Bitmap> bitmapList = new ArrayList<>();
    public static List<String> bitmapList3 = new ArrayList<>();
    public static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }
}
