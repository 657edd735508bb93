package com.telraren.core;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts credentials and tokens the way the back office decrypts them:
 * AES/ECB/PKCS5Padding with the shared key, the result Base64 encoded.
 */
public class Cryptographer
{
    public String encryptAsBase64(byte[] data)
    {
        try
        {
            SecretKeySpec key = new SecretKeySpec(Base64.decode(Settings.CRYPTO_KEY, Base64.DEFAULT), "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);

            return Base64.encodeToString(cipher.doFinal(data), Base64.NO_WRAP);
        }
        catch (Exception ex)
        {
            throw new IllegalStateException("encryption failed", ex);
        }
    }
}
