package torvozo.android.sdk;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps the exposure counts unreadable in SharedPreferences: AES-GCM with a key derived from the
 * key string (the device id), the random IV first, as Base64 text. Decrypting with another key
 * throws.
 */
public class DataHelper {
  private static final int IV_LENGTH = 12;

  public static String encrypt(String text, String key) throws Exception {
    byte[] iv = new byte[IV_LENGTH];
    new SecureRandom().nextBytes(iv);
    byte[] sealed = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(text.getBytes("UTF-8"));
    byte[] out = new byte[IV_LENGTH + sealed.length];
    System.arraycopy(iv, 0, out, 0, IV_LENGTH);
    System.arraycopy(sealed, 0, out, IV_LENGTH, sealed.length);
    return Base64.encodeToString(out, Base64.NO_WRAP);
  }

  public static String decrypt(String text, String key) throws Exception {
    byte[] in = Base64.decode(text, Base64.NO_WRAP);
    Cipher cipher = cipher(Cipher.DECRYPT_MODE, key, java.util.Arrays.copyOf(in, IV_LENGTH));
    return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), "UTF-8");
  }

  private static Cipher cipher(int mode, String key, byte[] iv) throws Exception {
    byte[] digest = MessageDigest.getInstance("SHA-256").digest(String.valueOf(key).getBytes("UTF-8"));
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(mode, new SecretKeySpec(digest, 0, 16, "AES"), new GCMParameterSpec(128, iv));
    return cipher;
  }
}
