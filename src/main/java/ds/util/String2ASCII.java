/*
 * Converts text to and from a form produced by EncodeBytesInChars2, going through UTF-8 bytes.
 */
package ds.util;

import java.io.UnsupportedEncodingException;

public class String2ASCII {
	public static String string2ascii(String str){
		// Null input is encoded as the empty string.
		if (str==null) str="";
		try {
			byte[] data = null;
			try{
				data = str.getBytes("UTF-8");
			}catch(UnsupportedEncodingException x){
				data = str.getBytes("UTF8");
			}
			return EncodeBytesInChars2.encode(data);
		} catch (UnsupportedEncodingException e) {
		}
		return null;
	}
	public static String ascii2string(String str){
		byte[] data = EncodeBytesInChars2.decode(str);
		try {
			try{
				return new String(data,"UTF-8");  
			}catch(UnsupportedEncodingException x){
				return new String(data,"UTF8");
			}
		} catch (UnsupportedEncodingException e) {
		}
		return null;
	}
}
