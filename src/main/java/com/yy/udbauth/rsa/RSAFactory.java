/*
 * Encrypts text with an RSA public key: getRSAForPublicKey turns the hex key into a PublicKey and
 * wraps it in an RSA that holds the modulus size, and encode splits the UTF-8 bytes into chunks
 * that each fit one PKCS#1 block, then joins each block's ciphertext as uppercase hex.
 */
package com.yy.udbauth.rsa;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/** RSA with a public key given as the hex of its X.509 form. */
public class RSAFactory {
    public static class RSA {
        private final PublicKey key;
        private final int blockSize;

        RSA(PublicKey key, int modulusBits) {
            this.key = key;
            // PKCS#1 v1.5 padding takes 11 bytes of each block, so a 1024-bit key gives 128 - 11 =
            // 117 plaintext bytes per chunk.
            this.blockSize = modulusBits / 8 - 11;
        }

        /** The text's UTF-8 bytes encrypted block by block (PKCS#1), as hex. */
        public String encode(String text) throws Exception {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] plain = text.getBytes("UTF-8");
            StringBuilder hex = new StringBuilder();
            for (int i = 0; i < plain.length; i += blockSize) {
                // The last chunk may be shorter; empty text runs no chunks and yields an empty
                // string.
                byte[] block = cipher.doFinal(plain, i, Math.min(blockSize, plain.length - i));
                for (byte b : block) {
                    hex.append(String.format("%02X", b));
                }
            }
            return hex.toString();
        }
    }

    public static RSA getRSAForPublicKey(String hexKey) throws Exception {
        byte[] der = new byte[hexKey.length() / 2];
        for (int i = 0; i < der.length; i++) {
            der[i] = (byte) Integer.parseInt(hexKey.substring(i * 2, i * 2 + 2), 16);
        }
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
        return new RSA(key, ((java.security.interfaces.RSAPublicKey) key).getModulus().bitLength());
    }
}
