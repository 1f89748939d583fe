/*
 * Turns a string's bytes, in the platform default charset, into a SHA-1 or MD5 digest written as
 * lowercase hex.
 */
package com.calrito.viualcora.components;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AeSimpleSHA1 {

	public static String sha1(String strSecure) throws NoSuchAlgorithmException {
	    MessageDigest mDigest = MessageDigest.getInstance("SHA1");
	    byte[] result = mDigest.digest(strSecure.getBytes());
	    StringBuilder sb = new StringBuilder();
	    for (int i = 0; i < result.length; i++) {
	        // Adding 0x100 forces three hex digits so substring(1) keeps a zero-padded pair, e.g.
	        // byte 0x0a gives 266, then "10a", then "0a".
	        sb.append(Integer.toString((result[i] & 0xff) + 0x100, 16).substring(1));
	    }
	    return sb.toString();
	}
	
	public static String md5(String input) throws NoSuchAlgorithmException 
	{
	
		    byte[] digest = MessageDigest.getInstance("MD5").digest(input.getBytes());
		    BigInteger bigInt = new BigInteger(1,digest);
		    String md5Hex = bigInt.toString(16);
	
		    // BigInteger.toString omits leading zeros, so pad back to the 32 hex digits of a
		    // 128-bit MD5.
		    while( md5Hex.length() < 32 ){
		        md5Hex = "0" + md5Hex;
		    }
	
		    return md5Hex;
	}
}
