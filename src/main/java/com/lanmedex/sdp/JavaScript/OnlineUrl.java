/*
 * Reports whether a URL names one of a fixed set of pages by case-sensitive substring matching,
 * returning false for anything else.
 */
package com.lanmedex.sdp.JavaScript;

public class OnlineUrl {

    /**
     * Because the match is by substring, "ManageBranchesTime" is already caught by the
     * "ManageBranches" test. A null url throws inside the try and yields false.
     */
    public boolean isOnlineUrl(String url) {
        try {
            if (url.contains("TimeSheetSup")) return true;
            else if (url.contains("TimeSheetReports")) return true;
            else if (url.contains("QuerySafetyReports")) return true;
            else if (url.contains("QueryReports")) return true;
            else if (url.contains("QuerySurveys")) return true;
            else if (url.contains("JobAssignment")) return true;
            else if (url.contains("ReassignJob")) return true;
            else if (url.contains("UpdateJobs")) return true;
            else if (url.contains("UpdateJSEA")) return true;
            else if (url.contains("ManageUsers")) return true;
            else if (url.contains("ManageBranches")) return true;
            else if (url.contains("ManageMachines")) return true;
            else if (url.contains("ImageGallery")) return true;
            else if (url.contains("ManageTeam")) return true;
            else if (url.contains("ManageBranchesTime")) return true;
            else if (url.contains("ManagementDashboard")) return true;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }
}
