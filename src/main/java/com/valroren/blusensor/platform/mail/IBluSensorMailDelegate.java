/*
 * Receives the mailing-list result code and message on the main thread.
 */
package com.valroren.blusensor.platform.mail;

/**
 *  Mail-Manager Delegate INTERFACE
 */

public interface IBluSensorMailDelegate {
    void handleMailingListAddResult(final int errorCode, final String errorMessage);
}
