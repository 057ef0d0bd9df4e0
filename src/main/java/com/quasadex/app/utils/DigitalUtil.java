/*
 * Converts between hex strings, byte arrays and longs, and compares byte arrays by content; two
 * shared DecimalFormat instances fix one and two fraction digits.
 */
package com.quasadex.app.utils;

import java.math.BigInteger;
import java.text.DecimalFormat;
import java.util.Formatter;

/**
 * 16进制与字节数组转换类
 */
public class DigitalUtil {
	/**
	 * These use the default locale, so the decimal separator follows the device language.
	 */
	public static final DecimalFormat decimalFormat1 = new DecimalFormat("0.0");
	public static final DecimalFormat decimalFormat2 = new DecimalFormat("0.00");
	
    /**
     * 16进制字符串转字节数组
     * @param str 待适配字符串
     * @return 字节数组
     */
    public static byte[] hexStringToBytes(String str) {
        // Each pair of characters becomes one byte and a trailing odd character is dropped: "0aff"
        // gives {0x0a, (byte) 0xff}, that is {10, -1}.
        byte data[] = new byte[str.length() / 2];
        int j=0;
        for (int i = 0; i <= str.length()-2; i+=2,j++)
        	{
        	    data[j] = (byte) Integer.parseInt(str.substring(i, i + 2), 16);
        	}
        return data;
    }
   /**
     * 字符串转换二进制数字适配 
     * @param str 待适配字符串
     * @return 字节数组
     */
    public static byte[] stringToHexBytes(String str) {
    	int indexdot=str.indexOf(".");
    	if(indexdot==-1)
    		indexdot=str.length();
    	// Only the integer part before "." is kept, then padded to even length: "300.5" gives 300,
    	// "12c", "012c" and bytes {0x01, 0x2c}.
    	String hexstr = Integer.toHexString(Integer.parseInt(str.substring(0,indexdot)));
    	if (hexstr.length() % 2 != 0)
    		hexstr = "0" + hexstr;
        return hexStringToBytes(hexstr);
    }
    /**
	 * 二进制字节数组->16进制字符串
	 * 
	 * @param bytes
	 *            要转换的二进制字节数组
	 * @return 字符串
	 */
	public static String bytesToHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		Formatter formatter = new Formatter(sb);
		for (byte b : bytes) {
			// For a byte argument %x prints the unsigned value, so -1 becomes "ff".
			formatter.format("%02x", b);
		}
		formatter.close();
		return sb.toString();
	}
	
	/*
	 * 将字节数组转成long
	 */
	public static long bytesToLong(byte[] bytes) {
		// A long holds 8 bytes; longer arrays give 0. Eight bytes with the high bit set give a
		// negative value.
		if (bytes.length > 8)
			return 0;

		// {0x01, 0x2c} gives "012c" and then 300.
		String s = bytesToHexString(bytes);
		return new BigInteger(s, 16).longValue();
	}
	
	public static boolean isTwoByteArrayEqual(byte[] b1, byte[] b2) {
		boolean isEqual = true;
		
		// Two nulls count as equal and exactly one null as unequal; otherwise the lengths and then
		// every element must match.
		if (b1 == null && b2 == null) {
			
		} else if (b1 == null && b2 != null) {
			isEqual = false;
		} else if (b1 != null && b2 == null) {
			isEqual = false;
		} else {
			if (b1.length == b2.length) {
				for (int i = 0; i < b1.length; i++) {
					if (b1[i] != b2[i]) {
						isEqual = false;
						break;
					}
				}
			} else {
				isEqual = false;
			}
		}
		
		return isEqual;
	}

}
