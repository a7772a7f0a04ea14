/*
 * Interface for anything that can be identified by the string returned from getID.
 */
package pl.garrono.lms.client;

public interface Objective
{
   String getID();
}
