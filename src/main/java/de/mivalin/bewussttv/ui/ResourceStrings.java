/*
 * Decrypts Base64 text with an AES key built from a caller-supplied code. setBase must succeed
 * before transform is used: it fills the static key and cipher once, and transform reuses them for
 * every string. Until then cipher is null.
 */
package de.mivalin.bewussttv.ui;

import android.util.Base64;
import android.util.Log;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Helper class to work with AES.
 *
 */
public final class ResourceStrings {

    private static Cipher cipher = null;
    private static SecretKey secretKey = null;

    /**
     * Does work only while secretKey is null, so the first call fixes the key and later codes are
     * ignored. The code needs at least 20 characters, because rearrangeKey reads exactly the first
     * 20.
     */
    public static void setBase(String code) {
        if (secretKey == null) try {
            String algorithm = 'a' + "e" + "S";

            KeyGenerator keyGenerator = KeyGenerator.getInstance(algorithm.toUpperCase());
            keyGenerator.init(128);

            secretKey = keyGenerator.generateKey();

            // "VJ", the 20 rearranged characters and "==" make 24 Base64 characters, which decode
            // to 16 bytes: a 128-bit key.
            byte[] keyBytes = Base64.decode("vj".toUpperCase() + rearrangeKey(code) + "==", Base64.DEFAULT);
            secretKey = new SecretKeySpec(keyBytes, 0, keyBytes.length, algorithm.toLowerCase());

            // "aeS" plus its copy with "a" replaced by "d" gives "aeSdeS". Its first three
            // letters, upper-cased, are "AES".
            cipher = Cipher.getInstance((algorithm + algorithm.replace("a", "d")).substring(0, 3).toUpperCase());

        } catch (NoSuchAlgorithmException e) {
            Log.e("Working", "init() Exception thrown: ", e);
        } catch (NoSuchPaddingException e) {
            Log.e("Working", "init() Exception thrown: ", e);
        }
    }

    /**
     * Returns "" when the key, the padding or the block size is rejected; the exception is only
     * logged.
     */
    public static String transform(String encrypted) {
        String decrypted = "";
        byte[] encyrptedBytes = Base64.decode(encrypted, Base64.DEFAULT);
        try {
            cipher.init(Cipher.DECRYPT_MODE, secretKey);
            byte[] descryptedBytes = cipher.doFinal(encyrptedBytes);

            decrypted = new String(descryptedBytes);
        } catch (InvalidKeyException e) {
            Log.e("Working", "func() Exception thrown: ", e);
        } catch (BadPaddingException e) {
            Log.e("Working", "func() Exception thrown: ", e);
        } catch (IllegalBlockSizeException e) {
            Log.e("Working", "func() Exception thrown: ", e);
        }

        return decrypted;
    }

    private static String rearrangeKey(String orig) {
        String[] temp = new String[5];

        // Each 4-character block changes by its index. Even blocks swap the case of each letter,
        // so "abCd" becomes "ABcD". Odd blocks are reversed, so "abCd" becomes "dCba".
        for (int i = 0; i <= 4; i++) {
            String str = orig.substring(i * 4, (i * 4) + 4);

            temp[i] = "";

            for (int j = 0; j < 4; j++) {
                String str2 = str.substring(j, j + 1);
                if (i % 2 == 0) {
                    temp[i] = temp[i] + (str2.equals(str2.toLowerCase()) ? str2.toUpperCase() : str2.toLowerCase());
                } else {
                    temp[i] = str2 + temp[i];
                }
            }
        }

        // The blocks are joined in the order 2, 1, 4, 3, 0.
        return temp[2] + temp[1] + temp[4] + temp[3] + temp[0];
    }

}
