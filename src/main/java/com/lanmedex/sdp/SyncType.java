package com.lanmedex.sdp;

import java.io.Serializable;

/**
 * What a sync run covers. Sent to SyncService as a Serializable intent extra.
 */
public enum SyncType implements Serializable {
    ALL,
    ALL_EXCEPT_RESOURCES,
    UPLOAD_JOBS,
    DOWNLOAD_JOBS,
    DOWNLOAD_MY_TIMESHEET,
    DOWNLOAD_MY_TIME_CASES
}
