package cm.pass.sdk.a;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * 加密工具类<br>
 * <br>
 */

public class DesCrypto
{
    public static String encryptString(String key, String message)
    {
        String encryptedMessage = "";
        try
        {
            byte[] encryptedData = desEncrypt(message.getBytes(), key.getBytes());
            encryptedMessage = Base64Util.encode(encryptedData, 2);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return encryptedMessage;
    }

    private static byte[] desEncrypt(byte[] message, byte[] key) throws Exception
    {
        SecureRandom sr = new SecureRandom();
        DESKeySpec dks = new DESKeySpec(key);
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
        SecretKey securekey = keyFactory.generateSecret(dks);
        Cipher cipher = Cipher.getInstance("DES");
        cipher.init(Cipher.ENCRYPT_MODE, securekey, sr);
        return cipher.doFinal(message);
    }

}
