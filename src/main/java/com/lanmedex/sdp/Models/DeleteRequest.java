package com.lanmedex.sdp.Models;

/**
 * Body of the DeleteDownloadedFiles request: the downloaded zip names as JSON array text, e.g.
 * {"JobsFolders":"[\"x.zip\"]"}.
 */
public class DeleteRequest {
    public String JobsFolders = "";
}
