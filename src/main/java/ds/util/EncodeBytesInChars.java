package ds.util;

/**
 * Bytes as text in the standard Base64 alphabet, whose text may hold '+' and '/'.
 */
public class EncodeBytesInChars {
	/**
	 * Output may hold '+', '/' and '=' padding, with no line breaks.
	 */
	public static String encode(byte[] data){
		return java.util.Base64.getEncoder().encodeToString(data);
	}
	/**
	 * Text holding '-' or '_' is rejected with IllegalArgumentException; EncodeBytesInChars2 reads
	 * that form.
	 */
	public static byte[] decode(String str){
		return java.util.Base64.getDecoder().decode(str);
	}
}
