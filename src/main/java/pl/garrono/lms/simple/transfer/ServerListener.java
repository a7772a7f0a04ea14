package pl.garrono.lms.simple.transfer;

/**
 * Callbacks SimpleServer fires once its socket is listening and once its loop ends.
 */
public interface ServerListener {
	public void serverConnected();
	public void serverDisconnected();
}
