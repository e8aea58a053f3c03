// Stand-in for the Google Play licensing client and its licence server (not served). The server
// always refuses: every check answers the callback's dontAllow, whatever the key, on the main
// thread after the call has returned.
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker
{
    private static final int NOT_LICENSED = 0x0231;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Empty body: the library's version decodes the key and throws IllegalArgumentException when
     * the key is malformed.
     */
    public LicenseChecker(Context context, ServerManagedPolicy policy, String encodedPublicKey)
    {
    }

    public void checkAccess(final LicenseCheckerCallback callback)
    {
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                callback.dontAllow(NOT_LICENSED);
            }
        });
    }

    /** Drops the answers not yet delivered. */
    public void onDestroy()
    {
        mHandler.removeCallbacksAndMessages(null);
    }
}
