/*
 * Holds fields common to API responses; each starts as false, empty or an empty map, so a field
 * that is never set reads as unsuccessful rather than null.
 */
package net.galnerex.plugin.response;

import java.util.HashMap;

public class IResponse {

    public boolean success = false;
    public boolean error = false;
    public String message = "";
    public HashMap<String, Float> generation = new HashMap<String, Float>();
    public String time = "";

}
