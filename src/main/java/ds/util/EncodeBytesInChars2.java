package ds.util;

/**
 * Bytes as Base64 text that never holds '+' or '/' ('-' and '_' stand in their place), so it
 * survives form and AICC data unchanged; text without those characters decodes alike here and in
 * EncodeBytesInChars.
 */
public class EncodeBytesInChars2 {
	/**
	 * Keeps '=' padding; only '+' and '/' are replaced.
	 */
	public static String encode(byte[] data){
		return java.util.Base64.getUrlEncoder().encodeToString(data);
	}
	/**
	 * Text holding '+' or '/' is rejected with IllegalArgumentException.
	 */
	public static byte[] decode(String str){
		return java.util.Base64.getUrlDecoder().decode(str);
	}
}
