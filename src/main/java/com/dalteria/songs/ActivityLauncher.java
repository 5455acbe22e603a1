package com.dalteria.songs;

import android.app.Activity;
import android.content.Intent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Launches activities by intent or by class name.
 */
@SuppressWarnings("unused")
public final class ActivityLauncher {
    /**
     * Launches the given intent through the interstitial manager.
     */
    public static void launchIntent(Activity activity, Intent intent) {
        InterstitialManager.prepare();
        InterstitialManager.showThenRun(activity, new StartActivityAction(activity, intent));
    }

    /**
     * Launches an activity by its class name relative to the app's package. A class that is not an
     * activity is instantiated and its {@code runIntent} methods are invoked instead.
     *
     * @param activity the {@link Activity} from which you want to launch the activity
     * @param relativeClassName the class name relative to the app's package
     */
    public static void launchActivityByName(Activity activity, String relativeClassName, String screenTitle) {
        // The package name and a dot prefix the relative name, so "Settings" under package
        // "com.dalteria.songs" resolves to "com.dalteria.songs.Settings".
        String packageNameWithDelimiter = new StringBuilder(activity.getPackageName()).append('.').toString();
        String className = packageNameWithDelimiter + relativeClassName;
        try {
            Class<?> activityClass = Activity.class;
            Class<?> klass = Class.forName(className);
            if (activityClass.isAssignableFrom(klass)) {
                Intent intent = new Intent(activity, klass);
                // If the target activity is already in the task, the activities above it are
                // finished and it is brought forward instead of being stacked again.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                InterstitialManager.prepare();
                InterstitialManager.showThenRun(activity, new StartActivityAction(activity, intent));
            } else {
                // The class needs an accessible no-argument constructor; otherwise the exception
                // is caught below and nothing is launched.
                Object activityRunner = klass.newInstance();
                // Only methods declared on the class itself are searched, not inherited ones, and
                // each one named runIntent is passed the activity.
                for (Method method : klass.getDeclaredMethods()) {
                    String methodName = method.getName();
                    if (methodName.equals("runIntent")) {
                        try {
                            // A runIntent that throws is skipped, and any remaining ones still
                            // run.
                            method.invoke(activityRunner, activity);
                        } catch (InvocationTargetException e) {
                        }
                    }
                }
            }
        } catch (ClassNotFoundException e) {
            // An unknown class launches nothing.
            String errorMessage = "Unknown class '" + className + "' for '"
                    + screenTitle
                    + "' activity.";
        } catch (InstantiationException | IllegalAccessException e) {
        }
    }
}
