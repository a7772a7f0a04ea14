/*
 * Declares an empty public class with no fields, methods or behavior.
 */
package pl.garrono.lms.client;

public class ClientAPI {
}
