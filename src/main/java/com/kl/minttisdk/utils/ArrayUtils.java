/*
 * Converts between short arrays and byte arrays in little-endian order, two bytes per short.
 */
package com.kl.minttisdk.utils;

public class ArrayUtils {
    /**
     * shortArray转byteByte数组
     */
    public static byte[] short2ByteArray(short[] shortArr) {
        byte[] byteArr = new byte[shortArr.length * 2];
        for (int index = 0; index < shortArr.length; index++) {
            byteArr[2 * index] = (byte) (shortArr[index] & 0xff);//低位存前
            byteArr[2 * index + 1] = (byte) ((shortArr[index] >> 8) & 0xff);//高位存后
        }
        return byteArr;
    }

    /**
     * byte数组转shortArray
     */
    public static short[] byte2ShortArray(byte[] byteArr) {
        // An odd trailing byte is dropped because the length is halved with integer division.
        short[] shortArr = new short[byteArr.length / 2];
        for (int index = 0; index < shortArr.length; index++) {
            // The 0xff00 mask removes the sign-extended upper bits of the shifted high byte, so
            // only bits 8 to 15 come from it.
            shortArr[index] = (short) ((byteArr[2 * index] & 0xff) | ((byteArr[2 * index + 1] << 8) & 0xff00));
        }
        return shortArr;
    }
}
