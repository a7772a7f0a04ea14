/*
 * Holds a key string and a value string, both set by the constructor.
 */
package pl.garrono.lms.client;

public class StringPair
{
    public StringPair(String k, String v)
    {
        key = k;
        value = v;
    }

    String key;
    String value;
}
