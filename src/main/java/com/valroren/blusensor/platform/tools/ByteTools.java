/*
 * Converts between hex text, UUID strings and byte arrays, reverses byte order, and cuts byte
 * arrays into fixed-size chunks. The UUID helpers chain dash removal, hex parsing and an optional
 * reversal, while hexArray supplies digits for the opposite direction.
 */
package com.valroren.blusensor.platform.tools;

import java.util.ArrayList;
import java.util.Arrays;

public class ByteTools {
	
	/**
	 * Indexed by a nibble value 0..15 to get its uppercase hex digit.
	 */
	final protected static char[] hexArray = "0123456789ABCDEF".toCharArray();
	
	public static byte[] uuidStringToByteArrayReverse(String uuid) {
		return reverseOrder(uuidStringToByteArray(uuid));
	}
	
	public static byte[] uuidStringToByteArray(String uuid) {
		byte[] byteArray = new byte[16];
		for (int i = 0; i < byteArray.length; i++) {
			byteArray[i] = 0x0;
		}
		
		String uuidTrimmed = uuid.replace("-", "");
				
		byte[] uuidBytes = hexStringToByteArray(uuidTrimmed);
		
		// Takes the first 16 parsed bytes; fewer than 32 hex digits make arraycopy throw.
		System.arraycopy(uuidBytes, 0, byteArray, 0, byteArray.length);
		return byteArray;
	}
	
	public static byte[] reverseOrder(byte array[]) {
		byte[] arrayReverse = new byte[array.length];
		int j = 0;
		for (int i = array.length - 1; i >= 0; --i) {
			arrayReverse[j] = array[i];
			j++;
		}
		return arrayReverse;
	}
	
	public static byte[] hexStringToByteArray(String s) {
	    int len = s.length();
	    byte[] data = new byte[len / 2];
	    for (int i = 0; i < len; i += 2) {
	        // Each character pair forms one byte, so "1F" gives (1 << 4) + 15 = 31. An odd length
	        // makes the last charAt throw.
	        data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) +
	                              Character.digit(s.charAt(i+1), 16));
	    }
	    return data;
	}

	public static String bytesToHex(byte[] bytes) {
		char[] hexChars = new char[bytes.length * 2];
		int v;
		for ( int j = 0; j < bytes.length; j++ ) {
			// Masking maps a negative byte into 0..255, so -1 prints as "FF".
			v = bytes[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}
	
	public static ArrayList<byte[]> splitData(byte[] data, int chunk_size) {
		ArrayList<byte[]> chunks = new ArrayList<byte[]>(data.length / chunk_size);
		int length = data.length;
		int start = 0;
		int end = 0;
		while (true) {
			int rest = length - start;
			// The last chunk holds the remainder: 10 bytes in chunks of 4 give 4, 4 and 2. Empty
			// data gives one empty chunk, and a chunk size of 0 already divides by zero when the
			// list is created.
			int count = (rest > chunk_size) ? chunk_size : rest;
			end = start + count;
			
			byte[] dataSlice = Arrays.copyOfRange(data, start, end);
			chunks.add(dataSlice);
			
			if (end >= length) {
				break;
			} else {
				start = end;
			}
		}
		return chunks;
	}
	
	public static byte[] toByteArray(boolean val) {
		byte b = (byte) (val ? 1 : 0);
		return new byte[] { b };
	}
}
