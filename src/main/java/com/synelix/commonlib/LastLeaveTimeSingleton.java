/*
 * Keeps one process-wide record of when the user last left. updateCurrentTimeAsLeaveTime stamps
 * the current time, and isDateLater measures an entry time against that stamp in milliseconds.
 */
package com.synelix.commonlib;

import android.util.Log;

import java.util.Date;

public class LastLeaveTimeSingleton {
    public Date getLastLeaveTime() {
        return lastLeaveTime;
    }

    private void setLastLeaveTime(Date lastLeaveTime) {
        this.lastLeaveTime = lastLeaveTime;
    }

    private Date lastLeaveTime;

    public void updateCurrentTimeAsLeaveTime()
    {
        setLastLeaveTime(new Date());
    }

    /**
     * Created when the class loads. The field is private and only set here or in getInstance, so
     * the null branch there does not run.
     */
    private static LastLeaveTimeSingleton uniqueInstance = new LastLeaveTimeSingleton();



    private LastLeaveTimeSingleton()
    {

    }

    public static LastLeaveTimeSingleton getInstance() {
        if (uniqueInstance == null) {
            uniqueInstance = new LastLeaveTimeSingleton();
        }

        return uniqueInstance;
    }

    /**
     * Returns true when no leave time is stored yet. Otherwise it is true only if the gap exceeds
     * interval milliseconds: with a 3000 ms interval, leaving at 10:00:00 and entering at 10:00:05
     * gives a diff of 5000, so true.
     */
    public boolean isDateLater(Date currentEnterTime, int interval)
    {
        boolean isLater = true;
        if (lastLeaveTime != null)
        {
            long diff = currentEnterTime.getTime() - lastLeaveTime.getTime();

            if(diff > interval)
                Log.d("is later", Long.toString(diff));
            else
                Log.d("not that long", Long.toString(diff));
            isLater = diff > interval;

        }
        return isLater;
    }

}
