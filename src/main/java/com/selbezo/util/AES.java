package com.selbezo.util;

import com.selbezo.apiutil.HYAESEcrypt;

/** AES (CBC) of the server's answers: HYAESEcrypt under the name the network helpers use. */
public class AES {

    /** The text of a Base64 AES answer, decrypted with key. */
    public static String decrypt(String base64, String key) throws Exception {
        return HYAESEcrypt.decryptCBCBase64(base64, key);
    }
}
