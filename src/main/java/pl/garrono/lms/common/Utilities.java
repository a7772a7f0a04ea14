/*
 * Parses line-based text replies. readVariables collects name=value lines into a table until the
 * reader ends. parseError checks a status line such as "200 OK" and throws for any code but 200.
 */
package pl.garrono.lms.common;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Hashtable;

public class Utilities {

	/**
	 * Args:
	 *  input BufferedReader
	 * return hashtable with variable -> value mapping
	 * 
	 * ends on end-of-file (no empty line required)
	 */
	public static Hashtable readVariables(BufferedReader input) throws IOException {
		Hashtable result = new Hashtable(); 
		try {
			while (true) {
				String token = input.readLine();
				if (token == null) break;
				if ((token = token.trim()) == null) {
					throw new java.io.EOFException("EOF");
				} else {
					int eChar = token.indexOf('=');
					// Lines with no '=', or whose '=' comes first, have no name and are skipped; a
					// later duplicate name overwrites the earlier one.
					if (eChar > 0) {
						String name = token.substring(0,eChar).trim();
						// An '=' at the very end gives an empty value; otherwise the rest is kept
						// untrimmed, so "a= 1" stores " 1".
						String val = eChar <= token.length() - 2 ? token.substring(eChar + 1) : "";
						result.put(name,val);
					}
				}
			}
		} catch (java.io.EOFException x) {	
			
		}
		return result;
	}

	public static void parseError(java.io.BufferedReader reader) throws java.io.IOException {
		String s = reader.readLine();
		if (s == null) {
			throw new java.io.IOException("Invalid response format - empty");
		}
		s = s.trim();
		// The code is the text before the first space, so a bare "200" with no message fails as
		// having no code.
		int delim = s.indexOf(' ');
		if (delim == -1) {
			throw new java.io.IOException("Invalid response format - no code");
		}
		int code = 0;
		try {
			code = Integer.parseInt(s.substring(0,delim));
		} catch (NumberFormatException x) {
			throw new java.io.IOException("Invalid response format - code format");
		}
		String msg = s.substring(delim + 1);
		if (code != 200) {
			throw new HttpCodeException(code,msg);
		}
	}	
}
