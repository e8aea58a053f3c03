// Stand-in for the Google Play licensing client (not served). The licence server stand-in never
// grants a licence, so there is no response for this obfuscator to store.
package com.google.android.vending.licensing;

public class AESObfuscator
{
    /**
     * Empty body: the library's version builds its AES ciphers from these arguments.
     */
    public AESObfuscator(byte[] salt, String applicationId, String deviceId)
    {
    }
}
