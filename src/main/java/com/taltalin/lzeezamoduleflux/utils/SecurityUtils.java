/*
 * Encrypts strings with AES in CBC mode and returns them as lowercase hex, and turns such hex back
 * into text. Each instance builds one Cipher, key and IV in its constructor and shares them across
 * calls. encrypt and decrypt re-initialise the shared cipher on every call, and they are
 * synchronized so one instance never interleaves the two modes. Text is space-padded to a multiple
 * of 16 before encryption.
 */
package com.taltalin.lzeezamoduleflux.utils;

import android.util.Log;

import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SecurityUtils {

    private Cipher cipher;
    private IvParameterSpec iv;
    private SecretKeySpec key ;

    /**
     * If the cipher cannot be created, cipher stays null and later encrypt or decrypt calls fail
     * inside their try blocks and return null.
     */
    public SecurityUtils() {
        try {
            String iv = "fedcba9876543210";
            String key = "REPLACE_WITH_32_CHAR_SECRET_KEY!";

            this.iv = new IvParameterSpec(iv.getBytes());
            this.key = new SecretKeySpec(key.getBytes(), "AES");
            this.cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            e.printStackTrace();
        }
    }

    public synchronized String encrypt(String input) {
        Log.d("Samir","encrypt");
        String resultCode = null;
        if(input == null || input.length() == 0)
            return resultCode;

        try {
            cipher.init(Cipher.ENCRYPT_MODE, key, iv);
            // For ASCII text, "abc" is padded to 16 characters, and PKCS5 then adds a full block,
            // so the result is 32 bytes, or 64 hex characters.
            byte[] encrypted = cipher.doFinal(padString(input).getBytes());
            resultCode = bytesToHex(encrypted);
            Log.d("Samir","encrypt = " + resultCode);
        } catch (Exception ex) {
            Log.e("Samir","encrypt Error = " + ex.getMessage());
        }

        return resultCode;
    }


    public synchronized String decrypt(String code) {
        Log.d("Samir","decrypt = " + code);
        String resultString = null;
        if(code == null || code.length() == 0)
            return resultString;

        try {
            cipher.init(Cipher.DECRYPT_MODE, key, iv);
            // Any failure, such as a non-hex digit or wrong padding, is caught and logged, and the
            // method returns null.
            byte[] decrypted = cipher.doFinal(hexToBytes(code));
            // encrypt pads the text with spaces before the cipher; they are removed again here.
            resultString = new String(decrypted).replaceAll(" +\\z", "");
        } catch (Exception ex) {
            Log.e("Samir","decrypt Error = " + ex.getMessage());
        }

        return resultString;
    }

    public static synchronized String bytesToHex(byte[] data)
    {
        if (data==null)
        {
            return null;
        }

        String str = "";

        for (byte aData : data) {

            // Bytes below 16 get a leading zero, so every byte becomes exactly two digits: 0x0A
            // becomes "0a".
            if ((aData & 0xFF) < 16)
                str = str + "0" + Integer.toHexString(aData & 0xFF);
            else
                str = str + Integer.toHexString(aData & 0xFF);

        }
        return str;
    }

    public static synchronized byte[] hexToBytes(String str) {
        if (str==null) {
            return null;
        } else if (str.length() < 2) {
            return null;
        } else {
            // Reads two digits per byte, so an odd trailing digit is dropped: "0a1" yields a
            // single byte.
            int len = str.length() / 2;
            byte[] buffer = new byte[len];
            for (int i=0; i<len; i++) {
                buffer[i] = (byte) Integer.parseInt(str.substring(i*2,i*2+2),16);
            }
            return buffer;
        }
    }

    private static synchronized String padString(String source)
    {
        char paddingChar = 0x20;
        int size = 16;
        int x = source.length() % size;
        // Always adds 1 to 16 spaces: a length of 20 gets 12 to reach 32, and a length of 16 gets
        // a full 16.
        int padLength = size - x;

        for (int i = 0; i < padLength; i++)
        {
            source += paddingChar;
        }

        return source;
    }
}
