/*
 * Checked exception carrying the reason a request to the API failed.
 */
package net.galnerex.plugin;

public class APIException extends Exception {

    public APIException(String message) {
        super(message);
    }

}
