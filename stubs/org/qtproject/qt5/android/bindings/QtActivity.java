// Stand-in for Qt for Android's QtActivity (not served): a plain Activity that, when created,
// becomes what QtNative.activity() and QtNative.getContext() return. No Qt runtime is started.
package org.qtproject.qt5.android.bindings;

import android.app.Activity;
import android.os.Bundle;

import org.qtproject.qt5.android.QtNative;

public class QtActivity extends Activity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        QtNative.setActivity(this);
    }
}
