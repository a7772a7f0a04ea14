/*
 * Interface with no methods, so implementing it requires no code.
 */
package pl.garrono.lms.client;

public interface LMSProgressListener
{
}
