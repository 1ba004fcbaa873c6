package com.lanmedex.sdp.Models;

/**
 * Body of the AddTimeSheetJobs request: {"BranchesList":"..."}, the cases to download.
 */
public class DownloadCaseRequest {
    public String BranchesList = "";
}
