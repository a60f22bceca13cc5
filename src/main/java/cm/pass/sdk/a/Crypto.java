/*
 * Encrypts and decrypts text with DES under a key taken from a string's bytes, and carries the
 * ciphertext as NO_WRAP Base64 so it can be stored as text. encryptString and decrypt swallow
 * every failure and return an empty string. desEncrypt instead turns failures into
 * IllegalStateException. All three go through des, which builds a fresh key and cipher on every
 * call.
 */
package cm.pass.sdk.a;

import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * 加密工具类<br>
 * <br>
 */

public class Crypto
{
    public static String encryptString(String key, String message)
    {
        String encryptedMessage = "";
        try
        {
            // message.getBytes and key.getBytes use the platform default charset, so both sides
            // must share it. A key shorter than 8 bytes makes DESKeySpec throw, and the result is
            // then "".
            byte[] encryptedData = desEncrypt(message.getBytes(), key.getBytes());
            encryptedMessage = Base64Util.encode(encryptedData, Base64.NO_WRAP);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return encryptedMessage;
    }

    /**
     * 解密 encryptString 加密的字符串，失败时返回空串
     */
    public static String decrypt(String key, String message)
    {
        String decryptedMessage = "";
        try
        {
            byte[] decryptedData = des(Cipher.DECRYPT_MODE, Base64Util.decode(message.getBytes(), Base64.NO_WRAP), key.getBytes());
            decryptedMessage = new String(decryptedData);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return decryptedMessage;
    }

    public static byte[] desEncrypt(byte[] message, byte[] key)
    {
        try
        {
            return des(Cipher.ENCRYPT_MODE, message, key);
        }
        catch (GeneralSecurityException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] des(int mode, byte[] message, byte[] key) throws GeneralSecurityException
    {
        SecureRandom sr = new SecureRandom();
        DESKeySpec dks = new DESKeySpec(key);
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
        SecretKey securekey = keyFactory.generateSecret(dks);
        Cipher cipher = Cipher.getInstance("DES");
        cipher.init(mode, securekey, sr);
        return cipher.doFinal(message);
    }

}
