/*
 * Contract for an LMS session: progress listeners, init, state saving, exit and named value
 * access.
 */
package pl.garrono.lms.client;

public interface AsyncLMS {
	void addLMSProgressListner(LMSProgressListener listener);
	void removeLMSProgressListner(LMSProgressListener listener);
	boolean init();
	boolean saveState(byte[] state,String location,long preSuccess);
	void exit();
	boolean isInitialized();
	void setValue(String name,String value);
	String getValue(String name);
}
