package com.cn.pelrero.map;

public class ChangeToHour {

    /** Seconds as the ride clock's text: 3725 gives "01:02:05". */
    public static String changeTomin(int seconds) {
        return String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }
}
