/*
 * Drives the JavaScript bridge that the dashboard's WebView registers as "AndroidFunction",
 * calling it as the page would to read and change jobs, forms, service checks, task prices, audit
 * trails and timesheets kept on the device. The two scenario tests sign in and then run the
 * started SyncService by hand, so the bridge reads the files that sync wrote. The rule tests write
 * their own JSON files under the user's folder "101" and open a dashboard for a chosen role and
 * admin flag. Helpers build the JSON records, pull one key out of each array entry, and read the
 * server's timesheet store to see what a sync uploaded. Saves are checked by polling with waitFor
 * rather than by reading straight after the call.
 */
package com.lanmedex.sdp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.lanmedex.sdp.Activities.DashboardActivity;
import com.lanmedex.sdp.JavaScript.JavaScriptInterface;
import com.lanmedex.sdp.Models.MyTimeSheet;
import com.lanmedex.sdp.Singlton.Common;
import com.lanmedex.sdp.services.SyncService;
import com.lanmedex.sdp.util.PreferenceUtils;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Jobs and timesheets on the pages (J14, J15), through the bridge the dashboard registers. */
public class PageJobsTest extends AppTestBase {

    /* ---------- the jobs, as a new user runs them after a full sync ---------- */

    @Test
    public void jobsOnThePages() throws Exception {
        // Every read below comes from the files the full sync wrote for the signed-in user, so the
        // expected IDs are those of the server's seed data.
        JavaScriptInterface page = syncedBridge();

        // the job list: the technician's two jobs, newest first
        assertEquals(Arrays.asList("5002", "5001"), ids(new JSONArray(page.getMyJobsString1("myjobs.txt")), "JobID"));
        // getMyJobsString reads the same file through the other reader; the test later keeps its
        // output to detect whether the job list gets rewritten.
        assertEquals(2, new JSONArray(page.getMyJobsString("myjobs.txt")).length());
        // Asked by case number, getMyJobsSummery returns only the jobs of that case, here job 5001
        // alone.
        assertEquals(Arrays.asList("5001"), ids(new JSONArray(page.getMyJobsSummery("100234")), "JobID"));
        // The three-argument and one-argument forms of getJobSummery must give the identical JSON
        // text. The Form_Id joins the form type and the case number, as in "CR-100234".
        JSONObject job = new JSONObject(page.getJobSummery("5001", "9001", "100234"));
        assertEquals("CR-100234", job.getString("Form_Id"));
        assertEquals(job.toString(), page.getJobSummery("5001"));

        // open the condition report and look up its service checks and task prices
        JSONObject form = new JSONObject(page.getJsonString1("5001", "CR"));
        assertEquals("EX200-0457", form.getString("SerialNo"));
        // The same equipment "7", model "31" and serial give different groups for the types PM and
        // NM. checkIds keeps only the IDs, in order.
        assertEquals("[[\"51\"],[\"53\"]]", checkIds(page.getServiceChecksJsonString("7", "31", "EX200-0457", "PM")));
        assertEquals("[[\"54\"]]", checkIds(page.getServiceChecksJsonString("7", "31", "EX200-0457", "NM")));
        // The fourth argument is passed empty, and the last names the pricing file to read.
        assertEquals(Arrays.asList("11"), ids(new JSONArray(page.getStandardTaskPricingJson("7", "31", "EX200-0457", "", "StandardTaskPricing")), "StandardTaskPricingID"));

        // the machine's serial number was wrong: the job and its form take the new one, and so do the prices
        JSONObject change = new JSONObject()
                .put("JobID", "5001").put("jobNum", "100234")
                .put("equipID", job.getString("EquipmentID")).put("equipName", job.getString("Equipment"))
                .put("modelID", job.getString("ModelID")).put("modelName", job.getString("Model"))
                .put("modelOther", job.getString("ModelOther")).put("serialNo", "EX200-0712")
                .put("smr", job.getString("SMR")).put("engineSerialNo", job.getString("EngineSerialNo"))
                .put("customerNo", job.getString("CustomerAccount")).put("customerName", job.getString("Customer"))
                .put("contactName", job.getString("ContactName")).put("contactNo", job.getString("ContactNumber"))
                .put("email", job.getString("ContactEmail")).put("location", job.getString("CustomerLocation"))
                .put("branchTechnician", job.getString("BranchTechnicians"));
        // The change object copies every field from the job summary unchanged except serialNo, so
        // only the serial differs. The method takes the whole object as one JSON string.
        page.updateEquipmentModelSerialNo(change.toString());
        // The job summary stores the serial under SerialNumber, but the form stores it under
        // SerialNo; both must follow the change.
        assertEquals("EX200-0712", new JSONObject(page.getJobSummery("5001")).getString("SerialNumber"));
        form = new JSONObject(page.getJsonString1("5001", "CR"));
        assertEquals("EX200-0712", form.getString("SerialNo"));
        // The new serial falls in another range, so the PM checks go from 51 and 53 to 52, and the
        // price from 11 to 12.
        assertEquals("[[\"52\"]]", checkIds(page.getServiceChecksJsonString("7", "31", "EX200-0712", "PM")));
        assertEquals(Arrays.asList("12"), ids(new JSONArray(page.getStandardTaskPricingJson("7", "31", "EX200-0712", "", "StandardTaskPricing")), "StandardTaskPricingID"));

        // fill in the form, finalise and save it, and note it in the job's audit trail
        assertEquals(4, new JSONArray(page.getCheckQuestionsFinalise()).length());
        // One timestamp from getCurrentDate serves as both the form's ModifiedDate and the audit
        // entry's CreatedDate.
        String now = page.getCurrentDate("date");
        form.put("Comments", "Bucket teeth replaced").put("StatusID", "7").put("StatusName", "Finalised").put("ModifiedDate", now);
        // saveJsonString takes the form JSON, its type and the job ID.
        page.saveJsonString(form.toString(), "CR", "5001");
        // waitFor polls until the saved form carries the new comment; a save that never lands
        // fails with the given message.
        assertTrue("the form was not saved", waitFor(() -> page.getJsonString1("5001", "CR").contains("Bucket teeth replaced")));
        JSONObject saved = new JSONObject(page.getJobSummery("5001"));
        // Saving the form copies its StatusID into the job list entry and leaves Updated as an
        // empty string.
        assertEquals("7", saved.getString("StatusID"));
        assertEquals("the saved job is not marked as changed", "", saved.getString("Updated"));
        // With status 7 job 5001 drops out of the filtered job list and only 5002 remains,
        // matching CR-10 being absent in jobListFollowsTheRole.
        assertEquals(Arrays.asList("5002"), ids(new JSONArray(page.getMyJobsString1("myjobs.txt")), "JobID"));
        // a form the page has not put together saves nothing, and the job list keeps both jobs
        String jobList = page.getMyJobsString("myjobs.txt");
        // The literal text "undefined" stands for a form the page never built.
        page.saveJsonString("undefined", "CR", "5001");
        // Here waitFor is expected to time out after 2000 ms. assertFalse therefore means the
        // unfiltered list stayed byte-for-byte the same for two seconds.
        assertFalse("the job list was rewritten", waitFor(() -> !jobList.equals(page.getMyJobsString("myjobs.txt")), 2000));
        // saveAuditTrail adds to the case's trail. Because getAuditTrail sorts by CreatedDate, the
        // synced "Job assigned" entry still comes first.
        page.saveAuditTrail("100234", new JSONObject().put("FormId", "CR-100234").put("JobID", "5001")
                .put("Activity", "Form finalised").put("PrimaryName", "Alex Smith").put("PrimaryUserID", "101")
                .put("CreatedDate", now).put("Comment", "").put("New_Offline", "true").toString());
        assertEquals(Arrays.asList("Job assigned", "Form finalised"), ids(new JSONArray(page.getAuditTrail("100234")), "Activity"));

        // the job's documents
        JSONArray documents = new JSONArray(page.getRefrenceDocuments("100234"));
        // Each document entry has a fileName and a filePath, and the path must point to an
        // existing file on disk.
        assertEquals(1, documents.length());
        assertEquals("EX200_Service_Manual.pdf", documents.getJSONObject(0).getString("fileName"));
        assertTrue(new File(documents.getJSONObject(0).getString("filePath")).isFile());

        // every form of the case is final, so its case number may change; not so the take five's case
        assertEquals("true", page.isAllJobsFinalised("100234"));
        assertEquals("false", page.isAllJobsFinalised("100235"));
        // Renaming the case must rewrite the form's JobNo and its FormId prefix-plus-number, keep
        // the saved comment, and remove the old folder 101/100234. It must also rewrite the FormId
        // of every audit entry and move the documents to the new case.
        page.updateCaseNoAllForms("100234", "100240");
        JSONObject moved = new JSONObject(page.getJsonString1("5001", "CR"));
        assertEquals("100240", moved.getString("JobNo"));
        assertEquals("CR-100240", moved.getString("FormId"));
        assertEquals("Bucket teeth replaced", moved.getString("Comments"));
        assertFalse(sdFile("101/100234").exists());
        JSONArray movedTrail = new JSONArray(page.getAuditTrail("100240"));
        assertEquals(Arrays.asList("Job assigned", "Form finalised"), ids(movedTrail, "Activity"));
        assertEquals(Arrays.asList("CR-100240", "CR-100240"), ids(movedTrail, "FormId"));
        assertTrue(new File(new JSONArray(page.getRefrenceDocuments("100240")).getJSONObject(0).getString("filePath")).isFile());

        // a form id or job number the device knows, and one it does not
        assertEquals("5001", new JSONObject(page.isFormIdExist("[\"CR-100240\"]")).getString("JobID"));
        assertEquals("false", page.isFormIdExist("[\"CR-100234\"]"));
        // isJobNoExist is given a form-style ID with a "TF-" prefix and answers "true" or "false".
        assertEquals("true", page.isJobNoExist("TF-100235"));
        assertEquals("false", page.isJobNoExist("TF-100299"));
    }

    /**
     * Timesheet scenario: list, case lookup, editing with a new time log, counts and the time
     * table, concurrent saves, the audit trail, case folders and the upload on the next sync.
     */
    @Test
    public void timesheetsOnThePages() throws Exception {
        // The server's seed dates are shifted before sign-in, so the first sync already downloads
        // recent timesheets.
        recentTimesheets();
        JavaScriptInterface page = syncedBridge();

        // the user's timesheets, and the cases of his branch to book time on
        assertEquals(Arrays.asList("7002"), ids(new JSONArray(page.getMyTimeSheets("100235")), "ID"));
        // syncDownloadCase only starts a service. The test runs it by hand and then waits for
        // 101/AddTimeSheet.txt, the file the cases are written to.
        page.syncDownloadCase("12");
        runStartedSync();
        assertTrue("no cases were downloaded", waitFor(() -> sdFile("101/AddTimeSheet.txt").exists()));
        // getDataFromJobListCases finds a downloaded case by number; an unknown number gives the
        // literal "[]".
        assertEquals("Riverside Quarry", new JSONArray(page.getDataFromJobListCases("100234")).getJSONObject(0).getString("Customer"));
        assertEquals("[]", page.getDataFromJobListCases("100300"));

        // open a timesheet, log this afternoon's work on it, submit and save it
        JSONObject timesheet = new JSONObject(page.getTimeSheetJson("7002", "100235"));
        // Timesheet 7002 arrives with one time log, so after the new log is added the case count
        // becomes "2".
        assertEquals(1, timesheet.getJSONArray("TimeLogs").length());
        // Time logs store dates as dd/MM/yyyy, so today's date is formatted the same way to match
        // the table rows.
        String today = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
        // The new log has ID "0" and runs 12:30 to 15:30 with its original times equal. Its notes
        // are a nested array of note objects.
        JSONObject log = new JSONObject().put("ID", "0").put("TimesheetID", "7002").put("Date", today)
                .put("StartTime", "12:30").put("EndTime", "15:30").put("OriginalStartTime", "12:30").put("OriginalEndTime", "15:30")
                .put("Travelling", "false").put("TravellingDistance", "0").put("TimeLogStatus", "1").put("FromSupLH", "false")
                .put("TimeLogNotes", new JSONArray().put(new JSONObject().put("ID", "0").put("Notes", "Fitted new bucket teeth")));
        timesheet.getJSONArray("TimeLogs").put(log);
        // The log is added in place and the timesheet is marked Updated "yes" with status "2". The
        // later sync then uploads it.
        timesheet.put("TimeSheetStatus", "2").put("Updated", "yes");
        page.saveTimeSheetJson(timesheet.toString(), "100235", "7002");
        // The save must reach both the single timesheet read by ID and the case's timesheet list.
        assertTrue("the timesheet was not saved", waitFor(() -> page.getTimeSheetJson("7002", "100235").contains("Fitted new bucket teeth")
                && page.getMyTimeSheets("100235").contains("Fitted new bucket teeth")));

        // count, find and table the time logs
        assertEquals("2", page.getTimeLogCount("100235"));
        assertEquals("1", page.getTimeLogCount("100234"));
        // The newest log is the one just added, so its end time 15:30 is returned.
        assertEquals("15:30", page.getEndTimeOfLastTimeLog());
        // Three rows are expected: the new log today, then the seed logs moved to 2 and 3 days
        // ago, newest day first. 86400000 is one day in milliseconds.
        JSONArray table = new JSONArray(page.getMyTimeDataTableJson());
        assertEquals(3, table.length());
        assertEquals(today, table.getJSONObject(0).getString("Date"));
        SimpleDateFormat day = new SimpleDateFormat("dd/MM/yyyy");
        assertEquals(day.format(new Date(System.currentTimeMillis() - 2 * 86400000L)), table.getJSONObject(1).getString("Date"));
        assertEquals(day.format(new Date(System.currentTimeMillis() - 3 * 86400000L)), table.getJSONObject(2).getString("Date"));

        // two timesheets saved at once both keep their change
        page.saveTimeSheetJson(new JSONObject(page.getTimeSheetJson("7001", "100234")).put("PartsCreditComments", "Two filters back").toString(), "100234", "7001");
        page.saveTimeSheetJson(new JSONObject(page.getTimeSheetJson("7002", "100235")).put("PartsCreditComments", "No parts").toString(), "100235", "7002");
        assertTrue("a timesheet saved at the same time was lost", waitFor(() -> page.getMyTimeSheets("100234").contains("Two filters back")
                && page.getMyTimeSheets("100235").contains("No parts")));

        // its audit trail, one entry and then two at once
        page.saveTimeSheetAuditTrail("100235", "7002", new JSONObject().put("Activity", "Time log added").toString());
        page.saveTimeSheetAuditTrailArray("100235", "7002", new JSONArray()
                .put(new JSONObject().put("Activity", "Timesheet submitted"))
                .put(new JSONObject().put("Activity", "Signed off")).toString());
        // The trail lives at 101/IndividualTimeSheets/<case>/<timesheet>/audittrail.txt and is
        // read straight from disk.
        JSONArray trail = new JSONArray(FileUtils.readFileToString(sdFile("101/IndividualTimeSheets/100235/7002/audittrail.txt"), StandardCharsets.UTF_8));
        assertEquals(Arrays.asList("Time log added", "Timesheet submitted", "Signed off"), ids(trail, "Activity"));

        // a case's folder
        page.createDirectoriesInIndividualTimeSheet("100300/Signature");
        assertTrue(sdFile("101/IndividualTimeSheets/100300/Signature").isDirectory());
        page.deleteDirectoryFromIndividualTimeSheet("100300");
        assertFalse(sdFile("101/IndividualTimeSheets/100300").exists());

        // the next sync uploads the saved timesheet
        page.syncDataButton();
        runStartedSync();
        assertTrue("the saved timesheet was not uploaded", waitFor(() -> serverTimeLogs("7002") == 2));
    }

    /* ---------- the rules these rest on ---------- */

    /** Which jobs of myjobs.txt each role sees in its job list. */
    @Test
    public void jobListFollowsTheRole() throws Exception {
        // The arguments of job are form ID, status, technician, supervisor, estimator, CSSR,
        // rental administrator and modified date; the bridge's user is "101". Worked case for a
        // technician: his own CR-1, TF-9, CR-11 and CR-12 are listed, and so are CR-4, CR-8 and
        // PM-5, where he is estimator, CSSR or rental administrator. CR-2, where he is only
        // supervisor, and his finalised CR-10 are not.
        JSONArray jobs = new JSONArray()
                .put(job("CR-1", "2", "101", "102", "", "", "", "2024-03-01T08:00:00"))  // his own assigned job
                .put(job("CR-2", "2", "103", "101", "", "", "", "2024-03-01T08:00:00"))  // another technician's
                .put(job("CR-3", "4", "103", "101", "", "", "", "2024-03-01T08:00:00"))  // sent to him as supervisor
                .put(job("CR-4", "11", "103", "102", "101", "", "", "2024-03-01T08:00:00"))  // to estimate
                .put(job("PM-5", "13", "103", "102", "", "", "101", "2024-03-01T08:00:00"))  // to the rental administrator
                .put(job("WT-6", "5", "103", "102", "", "", "", "2024-03-01T08:00:00"))  // warranty for the WT admin
                .put(job("RR-7", "15", "103", "102", "", "", "", "2024-03-01T08:00:00"))  // for the fleet manager
                .put(job("CR-8", "12", "103", "102", "", "101", "", "2024-03-01T08:00:00"))  // for the CSSR
                .put(job("TF-9", "6", "101", "101", "", "", "", "2024-03-01T08:00:00"))  // his own draft as supervisor
                .put(job("CR-10", "7", "101", "102", "", "", "", "2024-03-01T08:00:00"))  // finalised
                .put(job("CR-11", "9", "101", "102", "", "", "", "2024-03-01T08:00:00"))  // his own, sent back
                .put(job("CR-12", "10", "101", "102", "", "", "", "2024-03-01T08:00:00"))  // his own, sent back
                .put(job("PM-13", "13", "103", "102", "", "", "104", "2024-03-01T08:00:00"));  // for any rental admin
        // The file is written once, and each bridgeAs call below opens a new dashboard that reads
        // it.
        FileUtils.write(sdFile("101/myjobs.txt"), jobs.toString(), StandardCharsets.UTF_8);

        // Technicians see the seven jobs described above.
        assertEquals(set("CR-1", "CR-4", "PM-5", "CR-8", "TF-9", "CR-11", "CR-12"), formIds(bridgeAs("Technician", "")));
        // Supervisor and CSSR roles add CR-3, the status-4 job with user 101 as supervisor; CR-2
        // at status 2 stays hidden.
        assertEquals(set("CR-1", "CR-3", "CR-4", "PM-5", "CR-8", "TF-9", "CR-11", "CR-12"), formIds(bridgeAs("Supervisor", "")));
        assertEquals(set("CR-1", "CR-3", "CR-4", "PM-5", "CR-8", "TF-9", "CR-11", "CR-12"), formIds(bridgeAs("CSSR", "")));
        // The estimator role sees only the job naming 101 as estimator.
        assertEquals(set("CR-4"), formIds(bridgeAs("Estimator", "")));
        // The rental administrator role sees the job naming 101 as estimator and the one naming
        // 101 as rental administrator.
        assertEquals(set("CR-4", "PM-5"), formIds(bridgeAs("Rental Administrator", "")));
        // Each admin flag adds one job to the technician's list: WT-6 at status 5, PM-13 held by
        // another rental administrator, or RR-7 at status 15.
        assertEquals(set("CR-1", "CR-4", "PM-5", "WT-6", "CR-8", "TF-9", "CR-11", "CR-12"), formIds(bridgeAs("Technician", "IsWTAdmin")));
        assertEquals(set("CR-1", "CR-4", "PM-5", "CR-8", "TF-9", "CR-11", "CR-12", "PM-13"), formIds(bridgeAs("Technician", "IsRentalAdmin")));
        assertEquals(set("CR-1", "CR-4", "PM-5", "RR-7", "CR-8", "TF-9", "CR-11", "CR-12"), formIds(bridgeAs("Technician", "IsFleetManager")));
    }

    /** The serial-number ranges that pick service checks and task prices. */
    @Test
    public void serialRangesPickChecksAndPrices() throws Exception {
        // ServiceChecks/20.txt is the equipment's file, holding check 1 with no range.
        // ServiceChecks/21.txt is the model's file, holding two groups: checks 2, 3, 4, 5 and 7 in
        // the first and check 6 in the second.
        FileUtils.write(sdFile("input/Data/ServiceChecks/20.txt"), "[[[" + check("1", "", "", "") + "]]]", StandardCharsets.UTF_8);
        FileUtils.write(sdFile("input/Data/ServiceChecks/21.txt"), "[[["
                + check("2", "1000", "1999", "") + "," + check("3", "2000", "2999", "") + "," + check("4", "1500", "1999", "") + ","
                + check("5", "1000", "1999", "NM") + "," + check("7", "3000", "", "") + "],[" + check("6", "1000", "1999", "") + "]]]",
                StandardCharsets.UTF_8);
        // Prices 1 to 3 are ranges for model 40 with letter prefixes, price 4 belongs to model 41,
        // and price 5 is an open range for model 40.
        FileUtils.write(sdFile("input/Data/STP/Prices.txt"), new JSONArray()
                .put(price("1", "20", "40", "A-100", "A-199")).put(price("2", "20", "40", "A-200", "A-299")).put(price("3", "20", "40", "B-100", "B-199"))
                .put(price("4", "20", "41", "A-100", "A-199")).put(price("5", "20", "40", "", "")).toString(), StandardCharsets.UTF_8);
        // The bridge reads these files on each call, so any role works here.
        JavaScriptInterface page = bridgeAs("Technician", "");

        // numbers compare as numbers, ends included; of two ranges holding a serial the one starting higher wins
        assertEquals("[[\"2\"],[\"6\"]]", checkIds(page.getServiceChecksJsonString("20", "21", "1000", "PM")));
        // At 1600 both 1000-1999 and 1500-1999 hold the serial, and check 4 is returned.
        assertEquals("[[\"4\"]]", checkIds(page.getServiceChecksJsonString("20", "21", "1600", "PM")));
        // Range ends are inclusive, so 2999 lands in 2000-2999.
        assertEquals("[[\"3\"]]", checkIds(page.getServiceChecksJsonString("20", "21", "2999", "PM")));
        // A range with an empty end holds everything from its start, so 3500 gets check 7.
        assertEquals("[[\"7\"]]", checkIds(page.getServiceChecksJsonString("20", "21", "3500", "PM")));
        // Type NM picks only check 5, whose Type is "NM", even though check 2 covers the same
        // range.
        assertEquals("[[\"5\"]]", checkIds(page.getServiceChecksJsonString("20", "21", "1000", "NM")));
        // outside every range, the equipment's own checks
        assertEquals("[[\"1\"]]", checkIds(page.getServiceChecksJsonString("20", "21", "999", "PM")));

        // serials with a prefix and a dash of their own, of this model only; an open range holds the rest of the model
        assertEquals(Arrays.asList("1"), prices(page, "A-150"));
        // Ranges are compared on the number after the dash. A-200 is past A-199, so it falls in
        // price 2. A-99 is below 100 and falls to the open price 5, although as text "A-99" would
        // sort after "A-199".
        assertEquals(Arrays.asList("2"), prices(page, "A-200"));
        assertEquals(Arrays.asList("5"), prices(page, "A-99"));
        // The prefix matches without regard to case, so "b-199" finds B-100 to B-199.
        assertEquals(Arrays.asList("3"), prices(page, "b-199"));
        // No range has the prefix C, so the open price 5 applies. Price 4 never appears because it
        // belongs to model 41.
        assertEquals(Arrays.asList("5"), prices(page, "C-100"));
    }

    /** Newest jobs and timesheets first, audit entries in the order they happened, time logs by day and hour. */
    @Test
    public void listsAreSortedByDate() throws Exception {
        // Expected order is newest first. CR-3 from November comes before CR-4 and CR-1, which
        // share 5 March and are split by hour, and CR-2 from 2023 comes last.
        FileUtils.write(sdFile("101/myjobs.txt"), new JSONArray()
                .put(job("CR-1", "2", "101", "102", "", "", "", "2024-03-05T09:30:00"))
                .put(job("CR-2", "2", "101", "102", "", "", "", "2023-12-31T23:59:59"))
                .put(job("CR-3", "2", "101", "102", "", "", "", "2024-11-01T08:00:00"))
                .put(job("CR-4", "2", "101", "102", "", "", "", "2024-03-05T14:00:00")).toString(), StandardCharsets.UTF_8);
        // Audit entries come back oldest first, the reverse of the job list.
        FileUtils.write(sdFile("101/J1/audittrail.txt"), new JSONArray()
                .put(new JSONObject().put("Activity", "b").put("CreatedDate", "2024-03-05T14:00:00"))
                .put(new JSONObject().put("Activity", "c").put("CreatedDate", "2024-11-01T08:00:00"))
                .put(new JSONObject().put("Activity", "a").put("CreatedDate", "2023-12-31T23:59:59")).toString(), StandardCharsets.UTF_8);
        // Timesheets are ordered by ModifiedDate, newest first, giving 2, 3, 1.
        FileUtils.write(sdFile("101/myTime.txt"), new JSONArray()
                .put(timesheet("1", "C1", "2024-03-05T09:30:00", timeLog("06/03/2024", "13:00", "15:00"), timeLog("06/03/2024", "07:30", "12:00")))
                .put(timesheet("2", "C1", "2024-11-01T08:00:00", timeLog("15/02/2024", "09:15", "10:00")))
                .put(timesheet("3", "C1", "2024-03-05T14:00:00", timeLog("01/04/2024", "08:00", "09:00"))).toString(), StandardCharsets.UTF_8);
        // One dashboard serves all the reads below, since each call reads the current files.
        JavaScriptInterface page = bridgeAs("Technician", "");

        // Both dates on 5 March are kept apart by their time of day.
        assertEquals(Arrays.asList("CR-3", "CR-4", "CR-1", "CR-2"), ids(new JSONArray(page.getMyJobsString1("myjobs.txt")), "Form_Id"));
        // The file order is b, c, a; sorting by CreatedDate gives a, b, c.
        assertEquals(Arrays.asList("a", "b", "c"), ids(new JSONArray(page.getAuditTrail("J1")), "Activity"));
        // Timesheet 2, modified in November, comes before timesheet 3 from 5 March at 14:00 and
        // timesheet 1 from the same morning.
        assertEquals(Arrays.asList("2", "3", "1"), ids(new JSONArray(page.getMyTimeSheets("C1")), "ID"));
        // Rows come newest day first but earliest start first within a day. The dates are compared
        // as days: a plain text sort of "dd/MM/yyyy" would put 15/02 before 06/03 and 01/04.
        JSONArray table = new JSONArray(page.getMyTimeDataTableJson());
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < table.length(); i++) {
            rows.add(table.getJSONObject(i).getString("Date") + " " + table.getJSONObject(i).getString("StartTime"));
        }
        assertEquals(Arrays.asList("01/04/2024 08:00", "06/03/2024 07:30", "06/03/2024 13:00", "15/02/2024 09:15"), rows);

        // jobs with no date yet, empty or null, come after the dated ones (the list is read from its end)
        FileUtils.write(sdFile("101/myjobs.txt"), new JSONArray()
                .put(job("CR-1", "2", "101", "102", "", "", "", "2024-03-05T09:30:00"))
                .put(job("CR-2", "2", "101", "102", "", "", "", ""))
                .put(job("CR-3", "2", "101", "102", "", "", "", "2024-11-01T08:00:00"))
                .put(job("CR-4", "2", "101", "102", "", "", "", "").put("ModifiedDate", JSONObject.NULL)).toString(), StandardCharsets.UTF_8);
        // Dated jobs lead as before. The two undated ones follow in reverse of their file order:
        // CR-4 with a null date, then CR-2 with an empty one.
        assertEquals(Arrays.asList("CR-3", "CR-1", "CR-4", "CR-2"), ids(new JSONArray(page.getMyJobsString1("myjobs.txt")), "Form_Id"));

        // a long list where several entries share a date keeps every entry
        JSONArray manyJobs = new JSONArray();
        JSONArray manyEntries = new JSONArray();
        // 36 entries over three dates gives twelve per date, so many entries share a key. Both
        // lists must still return all 36.
        for (int i = 0; i < 36; i++) {
            // i % 3 runs 0, 1, 2, so the day part cycles through 01, 02 and 03.
            String date = "2024-03-0" + (1 + i % 3) + "T08:00:00";
            manyJobs.put(job("CR-" + (100 + i), "2", "101", "102", "", "", "", date));
            manyEntries.put(new JSONObject().put("Activity", "" + i).put("CreatedDate", date));
        }
        FileUtils.write(sdFile("101/myjobs.txt"), manyJobs.toString(), StandardCharsets.UTF_8);
        FileUtils.write(sdFile("101/J1/audittrail.txt"), manyEntries.toString(), StandardCharsets.UTF_8);
        assertEquals(36, new JSONArray(page.getMyJobsString1("myjobs.txt")).length());
        assertEquals(36, new JSONArray(page.getAuditTrail("J1")).length());
    }

    /** The equipment change the page makes reaches a DC form under its plain keys. */
    @Test
    public void equipmentChangeReachesADcForm() throws Exception {
        // The job list and the form file are seeded by hand. The form lies at
        // 101/<case>/<type>/<job>/<job>.txt, the same layout used for the CR form in the next
        // test.
        FileUtils.write(sdFile("101/myjobs.txt"), new JSONArray().put(job("DC-1", "2", "101", "102", "", "", "", "2024-03-01T08:00:00")
                .put("Equipment", "Excavator").put("Model", "EX200").put("ModelOther", "").put("SerialNumber", "EX200-0457")).toString(), StandardCharsets.UTF_8);
        FileUtils.write(sdFile("101/1/DC/1/1.txt"), new JSONObject().put("JobID", "1").put("JobNo", "1").put("Equipment", "Excavator")
                .put("Model", "EX200").put("SerialNo", "EX200-0457").toString(), StandardCharsets.UTF_8);
        JavaScriptInterface page = bridgeAs("Technician", "");
        // The eight-argument overload takes job ID, case number, equipment ID and name, model ID
        // and name, model other and serial.
        page.updateEquipmentModelSerialNo("1", "1", "20", "Excavator", "41", "EX300", "", "EX300-0102");
        JSONObject form = new JSONObject(page.getJsonString1("1", "DC"));
        assertEquals("EX300", form.getString("Model"));
        assertEquals("EX300-0102", form.getString("SerialNo"));
        // The job list entry's Model must change as well as the DC form's Model and SerialNo.
        assertEquals("EX300", new JSONObject(page.getJobSummery("1")).getString("Model"));
    }

    /** A case number change that stops at a form the device does not hold leaves each moved form listed where it went. */
    @Test
    public void caseNumberChangeStoppedHalfwayListsTheMovedForm() throws Exception {
        // Both jobs of case 100250 are final, but only the CR form exists on disk, so the rename
        // reaches PM-2 with no form to move.
        FileUtils.write(sdFile("101/myjobs.txt"), new JSONArray()
                .put(job("CR-1", "7", "101", "102", "", "", "", "2024-03-01T08:00:00").put("JobNo", "100250").put("Form_Id", "CR-100250"))
                .put(job("PM-2", "7", "101", "102", "", "", "", "2024-03-01T08:00:00").put("JobNo", "100250").put("Form_Id", "PM-100250")).toString(),
                StandardCharsets.UTF_8);
        FileUtils.write(sdFile("101/100250/CR/1/1.txt"), new JSONObject().put("JobID", "1").put("JobNo", "100250").put("FormId", "CR-100250")
                .put("Comments", "Hose replaced").toString(), StandardCharsets.UTF_8);
        JavaScriptInterface page = bridgeAs("Technician", "");
        // Whatever case number the CR form ends with, the job list must name the same one for job
        // 1.
        page.updateCaseNoAllForms("100250", "100260");
        JSONObject form = new JSONObject(page.getJsonString1("1", "CR"));
        assertEquals("Hose replaced", form.getString("Comments"));
        assertEquals(form.getString("JobNo"), new JSONObject(page.getJobSummery("1")).getString("JobNo"));
    }

    /** A time log that starts before midnight ends on the next day. */
    @Test
    public void timeLogAcrossMidnightEndsNextDay() throws Exception {
        // An end time earlier than the start time means the log crossed midnight, here also
        // crossing into the next year.
        JavaScriptInterface page = bridgeAs("Technician", "");
        assertEquals("01/01/2025", page.getEndDateTimeForComparison("31/12/2024", "22:00", "02:00"));
        assertEquals("31/12/2024", page.getEndDateTimeForComparison("31/12/2024", "08:00", "12:00"));

        // so it is not old enough to upload until it has ended; one that ended days ago is
        String today = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
        String daysAgo = new SimpleDateFormat("dd/MM/yyyy").format(new Date(System.currentTimeMillis() - 3 * 86400000L));
        // These are static helpers on MyTimeSheet. A log today from 22:00 to 02:00 ends tomorrow,
        // so it is not yet past the threshold given in milliseconds. The same log three days ago
        // ended two days ago and passes.
        assertFalse(MyTimeSheet.isTimeSheetOldEnough(MyTimeSheet.getEndDateTimeForComparison(today, "22:00", "02:00"), 50400000L));
        assertTrue(MyTimeSheet.isTimeSheetOldEnough(MyTimeSheet.getEndDateTimeForComparison(daysAgo, "22:00", "02:00"), 50400000L));
    }

    /* ---------- helpers ---------- */

    /** Signs in as a new user, runs the full sync the dashboard starts and returns the page's bridge. */
    private JavaScriptInterface syncedBridge() {
        // Signing in starts the full sync as a service, which the next line runs by hand.
        DashboardActivity dashboard = signIn("alex.smith", "Field#2024");
        runStartedSync();
        // The wait allows up to 30000 ms and ends only when both files exist and the
        // pref_is_syncing flag has been cleared.
        assertTrue("the sync wrote no jobs and timesheets", waitFor(() -> sdFile("101/myjobs.txt").exists()
                && sdFile("101/myTime.txt").exists() && !PreferenceUtils.getDefaultInstance(app).getBoolean("pref_is_syncing", false), 30000));
        // The shadow WebView returns the object the dashboard registered under "AndroidFunction";
        // the test calls its methods directly.
        WebView webView = dashboard.findViewById(R.id.wv_dashboard);
        return (JavaScriptInterface) shadowOf(webView).getJavascriptInterface("AndroidFunction");
    }

    /** Runs the sync service the app started, as the system does. */
    private void runStartedSync() {
        // Started services are taken in the order they were started; any that are not SyncService
        // are skipped and dropped.
        Intent sync = shadowOf(app).getNextStartedService();
        while (sync != null && !SyncService.class.getName().equals(sync.getComponent().getClassName())) {
            sync = shadowOf(app).getNextStartedService();
        }
        assertTrue("no sync was started", sync != null);
        // The service is built with the same intent, and onStartCommand is called directly with
        // flags 0 and start ID 1, so it runs on the test's thread.
        Robolectric.buildService(SyncService.class, sync).create().get().onStartCommand(sync, 0, 1);
    }

    /** The bridge of a dashboard opened by a user of the given role and admin flag. */
    private JavaScriptInterface bridgeAs(String role, String flag) throws Exception {
        // The user object is stored as JSON under pref_user_object, which the dashboard reads when
        // it opens.
        JSONObject user = new JSONObject().put("UserID", "101").put("FirstName", "Alex").put("LastName", "Smith")
                .put("UserRole", role).put("EmployeeNo", "1001").put("BranchID", new JSONArray().put("12"));
        // At most one of the three admin flags is "true", the one named by flag; an empty flag
        // leaves all three "false".
        for (String key : new String[]{"IsWTAdmin", "IsRentalAdmin", "IsFleetManager"}) {
            user.put(key, key.equals(flag) ? "true" : "false");
        }
        PreferenceUtils.getDefaultInstance(app).putString("pref_user_object", user.toString());
        // The flag is cleared before the activity is built, so it holds during setup.
        Common.isAutoUpdate = false;
        // setup() drives the activity through its start-up lifecycle, which registers the bridge
        // on the WebView.
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        WebView webView = dashboard.findViewById(R.id.wv_dashboard);
        return (JavaScriptInterface) shadowOf(webView).getJavascriptInterface("AndroidFunction");
    }

    /**
     * Builds a myjobs.txt entry with Updated "no".
     */
    private static JSONObject job(String formId, String status, String technician, String supervisor, String estimator,
                                  String cssr, String rentalAdmin, String modified) throws Exception {
        // JobID and JobNo both take the form ID from index 3 onward: "CR-1" gives "1" and "PM-13"
        // gives "13". The ID therefore needs a two-letter prefix and a dash.
        return new JSONObject().put("JobID", formId.substring(3)).put("JobNo", formId.substring(3)).put("Form_Id", formId)
                .put("StatusID", status).put("ServiceTechnicianID", technician).put("ServiceSupervisorID", supervisor)
                .put("EstimatorID", estimator).put("CSSRID", cssr).put("RentalAdministratorID", rentalAdmin)
                .put("ModifiedDate", modified).put("Updated", "no");
    }

    /**
     * Returns JSON text rather than an object, because callers join the checks with commas into
     * nested array text.
     */
    private static String check(String id, String start, String end, String type) throws Exception {
        return new JSONObject().put("ServiceCheckID", id).put("SerialNoStart", start).put("SerialNoEnd", end)
                .put("Type", type).put("IsActive", "true").toString();
    }

    /**
     * Every price carries the same QuestionID, Q1, so only the ranges and the model tell prices
     * apart.
     */
    private static JSONObject price(String id, String equipment, String model, String start, String end) throws Exception {
        return new JSONObject().put("StandardTaskPricingID", id).put("EquipmentID", equipment).put("ModelID", model)
                .put("SerialNoStart", start).put("SerialNoEnd", end).put("QuestionID", "Q1");
    }

    /**
     * Fixes equipment "20", model "40" and the pricing file "Prices", so tests vary only the
     * serial.
     */
    private static List<String> prices(JavaScriptInterface page, String serial) throws Exception {
        return ids(new JSONArray(page.getStandardTaskPricingJson("20", "40", serial, "", "Prices")), "StandardTaskPricingID");
    }

    /**
     * The varargs logs become the TimeLogs array in the given order. EmployeeNumber "1001" equals
     * the EmployeeNo that bridgeAs stores.
     */
    private static JSONObject timesheet(String id, String caseNo, String modified, JSONObject... logs) throws Exception {
        return new JSONObject().put("ID", id).put("CaseNo", caseNo).put("EmployeeNumber", "1001").put("ModifiedDate", modified)
                .put("TimeLogs", new JSONArray(Arrays.asList(logs)));
    }

    /**
     * The original start and end times equal the entered ones, and the status is "1".
     */
    private static JSONObject timeLog(String date, String start, String end) throws Exception {
        return new JSONObject().put("Date", date).put("StartTime", start).put("EndTime", end)
                .put("OriginalStartTime", start).put("OriginalEndTime", end).put("TimeLogStatus", "1");
    }

    /** The service check IDs of each group, e.g. [["51"],["53"]]. */
    private static String checkIds(String groups) throws Exception {
        // The result is compared as JSON text, so both the group order and the order of IDs within
        // a group must match.
        JSONArray in = new JSONArray(groups);
        JSONArray out = new JSONArray();
        for (int i = 0; i < in.length(); i++) {
            out.put(new JSONArray(ids(in.getJSONArray(i), "ServiceCheckID")));
        }
        return out.toString();
    }

    /**
     * getString throws if an entry lacks the key, so a missing field ends the test with an
     * exception rather than a wrong list.
     */
    private static List<String> ids(JSONArray array, String key) throws Exception {
        List<String> values = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            values.add(array.getJSONObject(i).getString(key));
        }
        return values;
    }

    /**
     * A set drops order, since the role test cares only about which jobs are listed.
     */
    private static Set<String> formIds(JavaScriptInterface page) throws Exception {
        return new HashSet<>(ids(new JSONArray(page.getMyJobsString1("myjobs.txt")), "Form_Id"));
    }

    private static Set<String> set(String... values) {
        return new HashSet<>(Arrays.asList(values));
    }

    /** The seed timesheets are from 2024; the app moves synced ones older than 18 days away, so bring them to this week. */
    private void recentTimesheets() throws Exception {
        // The dates are replaced as plain text anywhere in the server's timesheets.json: one
        // becomes 3 days ago and the other 2 days ago. This must run before the sync that
        // downloads them.
        File store = server.store().resolve("timesheets.json").toFile();
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        long now = System.currentTimeMillis();
        FileUtils.write(store, FileUtils.readFileToString(store, StandardCharsets.UTF_8)
                .replace("2024-03-04", day.format(new Date(now - 3 * 86400000L)))
                .replace("2024-03-06", day.format(new Date(now - 2 * 86400000L))), StandardCharsets.UTF_8);
    }

    /** How many time logs the server holds for a timesheet. */
    private int serverTimeLogs(String id) {
        // Reads the server's store file anew on each call, so repeated polls see each new upload.
        try {
            JSONArray all = new JSONArray(FileUtils.readFileToString(server.store().resolve("timesheets.json").toFile(), StandardCharsets.UTF_8));
            for (int i = 0; i < all.length(); i++) {
                if (all.getJSONObject(i).getString("ID").equals(id)) {
                    return all.getJSONObject(i).getJSONArray("TimeLogs").length();
                }
            }
        } catch (Exception e) {
            // read again on the next round
        }
        // -1 marks both a missing timesheet and a failed read, so waitFor keeps polling until the
        // count is 2 or time runs out.
        return -1;
    }
}
