/*
 * Adds version, update-file, key, permission and upload settings to the base response;
 * uploadFrequency defaults to 120, the run count UploadTask waits for between uploads.
 */
package net.galnerex.plugin.response;

import java.util.HashMap;

public class Poll extends IResponse {

    public String version = "";
    public int versionId = 0;
    public String versionUrl = "";
    public String publicKey = "";
    public int uploadFrequency = 120;
    public HashMap<String, Boolean> permissions = new HashMap<String, Boolean>();
    public String updateChecksum = "";
    public String updateFile = "";
    public String updateName = "";

}
