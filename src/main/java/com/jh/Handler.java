/*
 * Finds an Activity that is currently not paused, so the analytics code can pass it to the SDK. It
 * reads the mActivities map of the current android.app.ActivityThread through reflection, then
 * checks each record's paused and activity fields. The first matching Activity is cached, and any
 * later call returns it without looking again. If a reflection lookup of the kinds caught below
 * fails, or no record is unpaused, the method returns null and caches nothing.
 */
package com.jh;

import android.app.Activity;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

public class Handler {
    /**
     * Stays null until a lookup succeeds; a failed lookup leaves it null, so the next call tries
     * again.
     */
    private static Activity _activity = null;
    public static Activity getActivity(){
        if(_activity != null){
            return _activity;
        }
        try
        {
            Class activityThreadClass = Class.forName("android.app.ActivityThread");
            Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
            Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);
            Map activities = (Map) activitiesField.get(activityThread);
            // The first record whose paused flag is false wins, in whatever order the map's values
            // iterate.
            for (Object activityRecord : activities.values()) {
                Class activityRecordClass = activityRecord.getClass();
                Field pausedField = activityRecordClass.getDeclaredField("paused");
                pausedField.setAccessible(true);
                if (!pausedField.getBoolean(activityRecord)) {
                    Field activityField = activityRecordClass.getDeclaredField("activity");
                    activityField.setAccessible(true);
                    _activity = (Activity) activityField.get(activityRecord);
                    return _activity;
                }
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        // Reached both when an exception was caught and when every record was paused.
        return null;
    }
}
