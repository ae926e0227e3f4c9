/*
 * Loads every ".enc" file from one asset folder and returns the plaintext bytes keyed by file name
 * without ".enc". Each file is decrypted with AES/CBC/PKCS5Padding under a key and IV derived from
 * the file name's length and the two AppConstants parts. loadEncryptedAssets drives decryptStream,
 * which turns the hex strings into bytes through hexToBytes. createMediaPlayer separately prepares
 * a MediaPlayer over an uncompressed asset.
 */
package unnamed;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

public class EncryptedAssets {
    private static final String ENCRYPTED_EXTENSION = "enc";

    public static Map<String, byte[]> loadEncryptedAssets(AssetManager assetManager, String path) throws IOException {

        Map<String, byte[]> content = new HashMap<String, byte[]>();

        // AssetManager.list returns bare entry names, so the full path is rebuilt for open. Files
        // without the "enc" extension are opened and closed but not read.
        for (String fileName : assetManager.list(path)) {

            InputStream inputStream = assetManager.open(path + "/" + fileName);

            // Only the trailing ".enc" is removed. For example, "intro.wav.enc" becomes the key
            // "intro.wav".
            String name = FilenameUtils.getName(fileName.replaceFirst("\\." + ENCRYPTED_EXTENSION + "$", ""));
            String extension = FilenameUtils.getExtension(fileName);
            byte[] bytes = null;
            // If decryption setup fails, the exception is printed and that file is left out of the
            // map. An IOException stops the whole load and reaches the caller.
            if (ENCRYPTED_EXTENSION.equals(extension)) {
                try {
                    // The name passed here still ends in ".enc", and its length chooses the key.
                    // For "intro.wav.enc" (13 characters), 13*27%8 is 7 and 13*28%5 is 4, so the
                    // key is "7" + part one + "4" and the IV is "4" + part two + "7". Renaming a
                    // file to a different length changes its key.
                    bytes = decryptStream(inputStream, FilenameUtils.getName(fileName));
                    content.put(name, bytes);
                } catch (NoSuchPaddingException e) {
                    e.printStackTrace();
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                } catch (InvalidAlgorithmParameterException e) {
                    e.printStackTrace();
                } catch (InvalidKeyException e) {
                    e.printStackTrace();
                }
            }
            inputStream.close();
        }

        return content;
    }

    private static byte[] decryptStream(InputStream inputStream, String fileName) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException, IOException {
        // n%8 and n%5 are always single digits (0–7 and 0–4), so each hex string is exactly two
        // characters longer than its part, and its length stays even.
        String hexKey = String.valueOf(fileName.length() * 27 % 8) + AppConstants.SECRET_PART_ONE + String.valueOf(fileName.length() * 28 % 5);
        String hexIV = String.valueOf(fileName.length() * 28 % 5) + AppConstants.SECRET_PART_TWO + String.valueOf(fileName.length() * 27 % 8);

        byte[] aesKey = hexToBytes(hexKey);
        byte[] aesIV = hexToBytes(hexIV);

        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        SecretKeySpec skeySpec = new SecretKeySpec(aesKey, "AES");
        c.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(aesIV));

        // CipherInputStream decrypts as IOUtils reads to the end of the stream, and the padding is
        // stripped from the final block.
        return IOUtils.toByteArray(new CipherInputStream(inputStream, c));
    }

    private static byte[] hexToBytes(String hex) {
        // Each pair of hex digits becomes one byte, high digit first. An odd-length string makes
        // charAt(i + 1) throw.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < hex.length(); i += 2) {
            bytes[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
                    + Character.digit(hex.charAt(i + 1), 16));
        }
        return bytes;
    }

    public static MediaPlayer createMediaPlayer(Context context, String audioAssetPath) {
        MediaPlayer mp = null;
        try {
            // openFd works only on assets stored uncompressed in the package; if it throws, null
            // is returned. If setDataSource or prepare throws instead, the returned player exists
            // but is not prepared.
            AssetFileDescriptor afd = context.getAssets().openFd(audioAssetPath);
            mp = new MediaPlayer();
            mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            mp.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return mp;
    }
}
