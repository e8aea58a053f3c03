// Stand-in for the Google Play licensing client (not served). The licence server stand-in never
// grants a licence, so this policy keeps no response.
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy
{
    /**
     * Empty body: the library's version loads its saved response values here.
     */
    public ServerManagedPolicy(Context context, AESObfuscator obfuscator)
    {
    }
}
