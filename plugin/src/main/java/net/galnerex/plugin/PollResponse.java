/*
 * Plain reply holder: success and error flags default to false, plus message, version details, key
 * and permission map.
 */
package net.galnerex.plugin;

import java.util.HashMap;

public class PollResponse {

    public boolean success = false;
    public boolean error = false;
    public String message;
    public String version;
    public int versionId;
    public String versionUrl;
    public String publicKey;
    public HashMap<String, Boolean> perms;
}
