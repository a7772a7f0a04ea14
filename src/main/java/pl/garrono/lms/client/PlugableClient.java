package pl.garrono.lms.client;

/**
 * Marks that client can help in some tasks
 */
public interface PlugableClient
{
    /**
     * Sets the plugin the client hands requests to.
     */
    public void setRequestPlugin(RequestPlugin plugin);
}
