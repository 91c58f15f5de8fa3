// Stand-in server for SwiftLeads' backend, written for this project: the app's AESCrypt text cipher on plain Java.
package stubserver;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Same cipher as com.priradex.SwiftLeads.AESCrypt.encrypt/decrypt (AES-256/CBC/PKCS5, key =
 * SHA-256 of the password, all-zero IV, Base64 without line breaks of UTF-8 text) and its
 * decryptIv, written without android.util so the server also runs outside Robolectric.
 */
public final class StubCrypt {
    // Password the app uses for the SetupCode and DeviceId of api/authorize (PriradexAPI.GetSetupAccessToken)
    public static final String AUTHORIZE_PASSWORD = "PriradexApi.v2.Authorize";

    private StubCrypt() {
    }

    public static String encrypt(String password, String message) throws GeneralSecurityException {
        return Base64.getEncoder().encodeToString(crypt(Cipher.ENCRYPT_MODE, password, new byte[16], message.getBytes(StandardCharsets.UTF_8)));
    }

    public static String decrypt(String password, String base64Cipher) throws GeneralSecurityException {
        return new String(crypt(Cipher.DECRYPT_MODE, password, new byte[16], decode(base64Cipher)), StandardCharsets.UTF_8);
    }

    private static byte[] decode(String base64) throws GeneralSecurityException {
        try {
            return Base64.getDecoder().decode(base64);
        } catch (IllegalArgumentException e) {
            throw new GeneralSecurityException("not Base64", e);
        }
    }

    private static byte[] crypt(int mode, String password, byte[] iv, byte[] data) throws GeneralSecurityException {
        byte[] key = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }

    /** AESCrypt.decryptIv: the Base64 data starts with the random 16-byte IV. */
    public static String decryptIv(String password, String base64Cipher) throws GeneralSecurityException {
        byte[] data = decode(base64Cipher);
        if (data.length < 32)
            throw new GeneralSecurityException("too short");
        return new String(crypt(Cipher.DECRYPT_MODE, password, Arrays.copyOf(data, 16), Arrays.copyOfRange(data, 16, data.length)), StandardCharsets.UTF_8);
    }
}
