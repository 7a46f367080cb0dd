/*
 * Encrypts UTF-8 text with AES in CBC mode. The key and IV are built once per instance from the
 * ASCII bytes of two constants. The text is padded with zero bytes rather than a standard padding,
 * and bytesToHex turns the result into lowercase hex.
 */
package it.printo.prdsearch;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

// AES/CBC with the key and IV that the web service holds; zero padding, as mcrypt does
public class aMCrypt {

    private static final String sKey = "c4Nw8tHq2Jz6Lm0X";
    private static final String sIv = "7f3a9c1e5b2d8046";

    private final SecretKeySpec skKey = new SecretKeySpec(sKey.getBytes(StandardCharsets.US_ASCII), "AES");
    private final IvParameterSpec ivSpec = new IvParameterSpec(sIv.getBytes(StandardCharsets.US_ASCII));

    public byte[] encrypt(String sText) {
        byte[] abText = sText.getBytes(StandardCharsets.UTF_8);
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, skKey, ivSpec);
            // Zero-fills the text up to the next multiple of 16. For example, 20 bytes become
            // (20+15)/16*16 = 32, 16 bytes stay 16, and empty text stays empty. NoPadding would
            // reject any other length.
            return cipher.doFinal(Arrays.copyOf(abText, (abText.length + 15) / 16 * 16));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String bytesToHex(byte[] abData) {
        StringBuilder sbHex = new StringBuilder();
        // Masking with 0xff stops negative bytes from sign-extending, so -1 prints as ff and every
        // byte gives exactly two digits.
        for (byte bData : abData) sbHex.append(String.format("%02x", bData & 0xff));
        return sbHex.toString();
    }
}
