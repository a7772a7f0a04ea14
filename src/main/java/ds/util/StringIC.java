/*
 * String wrapper whose equality and hash code ignore case, comparable with both StringIC and
 * String.
 */
package ds.util;

public class StringIC {
	public StringIC(String str){
		contained = str;
	}
	public String toString(){
		return contained;
	}
	public int hashCode(){
		// Hashes the lower-cased text, so "Key" and "KEY" share a hash code.
		return contained.toLowerCase().hashCode();
	}
	public boolean equals(Object obj){
		String str = null;
		if (obj instanceof StringIC){
			str = ((StringIC)obj).contained; 
		} else 
		if (obj instanceof String){
			str = (String)obj;
		}
		// Any other type leaves str null, and equalsIgnoreCase(null) returns false.
		return contained.equalsIgnoreCase(str);
	}
	String contained;
}
