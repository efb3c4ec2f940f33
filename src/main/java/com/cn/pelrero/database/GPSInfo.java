package com.cn.pelrero.database;

/** One stored ride. */
public class GPSInfo {
    /** The track as JSON text, a list of {altitude, longitude, latitude}. */
    public final String location;
    /** The ride's start, in Unix seconds. */
    public final String timeInterval;
    public final String distance;
    /** The ride's length in seconds. */
    public final String time;
    public final String topSpeed;
    public final String avgSpeed;

    public GPSInfo(String location, String timeInterval, String distance, String time, String topSpeed,
                   String avgSpeed) {
        this.location = location;
        this.timeInterval = timeInterval;
        this.distance = distance;
        this.time = time;
        this.topSpeed = topSpeed;
        this.avgSpeed = avgSpeed;
    }
}
