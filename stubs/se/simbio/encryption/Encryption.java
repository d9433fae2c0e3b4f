// Stands in for the se.simbio Encryption library: AES/CBC/PKCS5Padding with a 256-bit key derived
// from key + salt by PBKDF2WithHmacSHA1 (1000 rounds), the given IV, and Base64 text. Any failure,
// a missing key or a null input gives null.
package se.simbio.encryption;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class Encryption {

    private final SecretKeySpec secretKey;
    private final byte[] iv;

    private Encryption(SecretKeySpec secretKey, byte[] iv) {
        this.secretKey = secretKey;
        this.iv = iv;
    }

    public static Encryption getDefault(String key, String salt, byte[] iv) {
        SecretKeySpec secretKey;
        try {
            PBEKeySpec spec = new PBEKeySpec(key.toCharArray(), salt.getBytes(StandardCharsets.UTF_8), 1000, 256);
            byte[] raw = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
            secretKey = new SecretKeySpec(raw, "AES");
        } catch (Exception e) {
            // A failed key derivation does not stop construction. The object is still built with a
            // null key, so every later encrypt or decrypt gives null. The library's getDefault
            // instead returns null itself when its algorithm is missing.
            secretKey = null;
        }
        return new Encryption(secretKey, iv);
    }

    public String encryptOrNull(String data) {
        try {
            byte[] out = cipher(Cipher.ENCRYPT_MODE).doFinal(data.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    public String decryptOrNull(String data) {
        try {
            byte[] out = cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(data, Base64.NO_WRAP));
            return new String(out, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private Cipher cipher(int mode) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, secretKey, new IvParameterSpec(iv));
        return cipher;
    }
}
