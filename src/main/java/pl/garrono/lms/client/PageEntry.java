/*
 * Serializable record of a page's last result and its total time, stored inside results.bin.
 */
package pl.garrono.lms.client;

import java.io.Serializable;

public class PageEntry implements Serializable
{
    public String result;
    public long timeSpent;
}
