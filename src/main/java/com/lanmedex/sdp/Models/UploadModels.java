package com.lanmedex.sdp.Models;

import org.json.JSONObject;

/**
 * One form queued for upload (or found changed on the server): its folder prefix (e.g. "CR" or
 * "TS"), its ID, its job or case number, and its job entry or timesheet JSON.
 */
public class UploadModels {
    private String jobFolder = "";
    private String jobId = "";
    private String jobNo = "";
    private MyJobs myJobJson;
    private JSONObject formJson;

    public String getJobFolder() {
        return jobFolder;
    }

    public void setJobFolder(String jobFolder) {
        this.jobFolder = jobFolder;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getJobNo() {
        return jobNo;
    }

    public void setJobNo(String jobNo) {
        this.jobNo = jobNo;
    }

    public MyJobs getMyJobJson() {
        return myJobJson;
    }

    public void setMyJobJson(MyJobs myJobJson) {
        this.myJobJson = myJobJson;
    }

    public JSONObject getFormJson() {
        return formJson;
    }

    public void setFormJson(JSONObject formJson) {
        this.formJson = formJson;
    }
}
