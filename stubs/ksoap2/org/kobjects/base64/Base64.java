// Small stand-in for kobjects (shipped with ksoap2-android), written for this app because no registry serves that library.
package org.kobjects.base64;

public class Base64
{
    // Decodes Base64 text; line breaks and other white space are skipped
    public static byte[] decode(String text)
    {
        return android.util.Base64.decode(text, android.util.Base64.DEFAULT);
    }
}
