package com.melvera.esbclient.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * <b>SHA摘要</b>
 *
 * @category 工具类
 */
public class SHAUtil {

    /**
     * <b>  用于 计算字符串UTF-8字节的SHA摘要，返回40位小写十六进制  </b>
     *
     * @param str 原始字符串
     * @return 摘要
     * @throws Exception 异常信息
     */
    public static String shaEncode(String str) throws Exception {
        // "SHA" is SHA-1 in the JDK: 20 bytes, so 40 hex digits.
        byte[] digest = MessageDigest.getInstance("SHA").digest(str.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            // %02x pads, so byte 0x0a gives "0a", not "a".
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
