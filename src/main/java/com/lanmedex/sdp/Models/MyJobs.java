/*
 * Plain holder for one job's details. Every field is a public String that starts as "", so an
 * unset field reads as empty rather than null; the class has no methods.
 */
package com.lanmedex.sdp.Models;

public class MyJobs {
    public String JobID = "";
    public String JobNo = "";
    public String Equipment = "";
    public String EquipmentID = "";
    public String Model = "";
    public String ModelOther = "";
    public String ModelID = "";
    public String CreatedDate = "";
    public String ModifiedDate = "";
    /**
     * Kept as a separate field next to ModifiedDate; the two are independent strings.
     */
    public String Online_ModifiedDate = "";
    public String InspectionDate = "";

    public String ServiceTechnicianID = "";
    public String ServiceSupervisorID = "";
    public String Technician = "";
    public String Supervisor = "";
    public String RentalAdministrator = "";
    public String RentalAdministratorID = "";
    public String ServiceType = "";
    public String ServiceTypeID = "";
    public String Branch = "";
    public String BranchID = "";
    public String StatusName = "";
    public String StatusID = "";

    public String Form_Id = "";
    public String JobListID = "";
    /**
     * Yes/no style values are typed String here, so callers compare text rather than booleans.
     */
    public String IsWarrantyRequired = "";
    public String IsConditionReportRequired = "";
    public String IsFinalInspectionRequired = "";
    public String IsRentalRequired = "";
    public String AdHocJobNo = "";

    public String Updated = "";
    public String EstimatorName = "";
    public String EstimatorID = "";
    public String CSSRName = "";
    public String CSSRID = "";
    public String ShortName = "";
    public String Subject = "";

    public String SerialNumber = "";
    public String SMR = "";
    public String EngineSerialNo = "";
    public String CustomerAccount = "";
    public String Customer = "";
    public String ContactName = "";
    public String ContactNumber = "";
    public String ContactEmail = "";
    public String CustomerLocation = "";
    public String BranchTechnicians = "";

    /**
     * Like the other fields, these flags are free text with an empty default.
     */
    public String isSentToSup_OneTwoThree = "";
    public String isSentToRental_OneTwo = "";
    public String isSentToRental_FromSup_OneTwoThree = "";
    public String isEstimatorSubmission = "";
    public String UnitNumber = "";
}
