package com.cn.pelrero;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * The application. It opens the app's preferences for every screen and keeps the activities that
 * register with it.
 */
public class MyApplication extends Application {
    public static SharedPreferences preferences;
    private static final List<Activity> activities = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        preferences = getSharedPreferences("pelrero", MODE_PRIVATE);
    }

    public static void addActivity(Activity activity) {
        activities.add(activity);
    }
}
