// Stand-in for Qt for Android's QtNative (not served): only what the project calls. It hands out
// the running QtActivity, as Qt's own does once its activity is created.
package org.qtproject.qt5.android;

import android.app.Activity;
import android.content.Context;

public class QtNative
{
    private static Activity m_activity = null;

    public static void setActivity(Activity activity)
    {
        m_activity = activity;
    }

    public static Activity activity()
    {
        return m_activity;
    }

    /**
     * Returns null until an activity is set, whereas Qt's version falls back to its service.
     */
    public static Context getContext()
    {
        return m_activity;
    }
}
