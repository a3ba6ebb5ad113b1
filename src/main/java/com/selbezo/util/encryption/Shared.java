/*
 * Standard Base64 alphabet, indexed by 6-bit value, and its padding character.
 */
package com.selbezo.util.encryption;

class Shared {
    /**
     * Base64 字符表
     */
    static String chars
            = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    /**
     * 等号
     */
    static char pad = '=';
}
