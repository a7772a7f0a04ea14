/*
 * Read side of a loader: collected bytes, size, reset, outcome and result text.
 */
package ds.url;

public interface URLLoader {
	byte[] getData();
	int getSize();
	void clearBuffer();
	boolean succeeded();
	boolean failed();
	String getResulString();
}
