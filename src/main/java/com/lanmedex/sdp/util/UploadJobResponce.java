package com.lanmedex.sdp.util;

/**
 * One entry of the DeleteDownloadedFiles reply, e.g. {"ID":1,"Message":""}. A non-zero ID means
 * the server deleted the zips; with ID 0, Message says why not.
 */
public class UploadJobResponce {
    public int ID;
    public String Message = "";
}
