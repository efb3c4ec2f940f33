package com.cn.pelrero.utils;

public class Constants {
    /** Preference key of the logged-in flag. */
    public static final String PREFERENCES_ISLOGIN = "isLogin";
    /** Preference key of the ride upload server, host and optional port. */
    public static final String PREFERENCES_SERVER = "server";
}
