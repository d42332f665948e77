package com.brilezo.guitarinstrumental.audio;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class ActivityLauncher {

    /**
     * Both launch paths call prepare() before launch().
     */
    public static void launchIntent(final Activity activity, final Intent intent)
    {
        ActivityLifecycleHelper.prepare();
        ActivityLifecycleHelper.launch(activity, new IntentLauncher(activity, intent));
    }

    /**
     * Starts the named Activity, or calls {@code runIntent} on a new instance of the named
     * class when it is not an Activity.
     *
     * @param activity The activity that launches.
     * @param activityName The simple class name, looked up in the application's package.
     * @param callingActivityName The name used in the message for an unknown class.
     */
    public static void launchActivityByName(
        final Activity activity
        ,final String activityName
        ,final String callingActivityName)
    {
        // The simple name is always prefixed with the app's package. For example, package
        // "com.example" with "Player" gives "com.example.Player".
        final String fullyQualifiedActivityName = activity.getPackageName() + "." + activityName;

        Intent intent;

        try
        {
            final Class launchClass = Class.forName(fullyQualifiedActivityName);

            // Activity subclasses are started by an Intent. FLAG_ACTIVITY_CLEAR_TOP reuses an
            // existing instance in the task and closes the activities above it.
            if(Activity.class.isAssignableFrom(launchClass))
            {
                intent = new Intent(activity, launchClass);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                ActivityLifecycleHelper.prepare();
                ActivityLifecycleHelper.launch(activity, new IntentLauncher(activity, intent));
            }
            else
            {
                // Any other class needs an accessible no-argument constructor. Every declared
                // method named runIntent is invoked with the activity, and an exception thrown
                // inside one does not stop the loop.
                final Object instance = launchClass.newInstance();
                final Method[] methods = launchClass.getDeclaredMethods();
                for(final Method method : methods)
                {
                    if(method.getName().equals("runIntent"))
                    {
                        try
                        {
                            method.invoke(instance, activity);
                        }
                        catch(final InvocationTargetException ite)
                        {
                            continue;
                        }
                    }
                }
            }
        }
        catch(final ClassNotFoundException cnfe)
        {
            // An unknown class, a failed construction or denied access is logged and ends the
            // call without launching anything.
            String excMsg = "Unknown class '" +
                fullyQualifiedActivityName + "'" + " for '" + callingActivityName + "' activity.";
            Log.e("ActivityLauncher", excMsg);
        }
        catch(final InstantiationException ie)
        {
            Log.e("ActivityLauncher", "Cannot construct '" + fullyQualifiedActivityName + "'", ie);
        }
        catch(final IllegalAccessException iae)
        {
            Log.e("ActivityLauncher", "Cannot access '" + fullyQualifiedActivityName + "'", iae);
        }
    }
}
