/*
 * Holds five strings for one rejected form, each starting empty. Only the form ID has a getter;
 * the other four can only be set.
 */
package com.lanmedex.sdp.Models;

/**
 * The server's answer for one uploaded form that it did not accept.
 */
public class JobMessage {
    private String mJobId = "";
    private String mJobNo = "";
    private String mFormId = "";
    private String mReturnedId = "";
    private String mMessage = "";

    public void setmJobId(String mJobId) {
        this.mJobId = mJobId;
    }

    public void setmJobNo(String mJobNo) {
        this.mJobNo = mJobNo;
    }

    public String getmFormId() {
        return mFormId;
    }

    public void setmFormId(String mFormId) {
        this.mFormId = mFormId;
    }

    public void setmReturnedId(String mReturnedId) {
        this.mReturnedId = mReturnedId;
    }

    public void setmMessage(String mMessage) {
        this.mMessage = mMessage;
    }
}
