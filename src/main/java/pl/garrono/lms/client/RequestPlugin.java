/*
 * Interface for a handler that reads a request's parameter table and can write into the response
 * table it is given.
 */
package pl.garrono.lms.client;

import java.io.IOException;
import java.util.Hashtable;

public interface RequestPlugin
{
    public boolean handleRequest(Hashtable params, Hashtable response)
            throws IOException;
}
