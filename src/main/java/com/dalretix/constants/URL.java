/*
 * Holds every network address the app uses as string constants. Most backend endpoints are built
 * by appending a path to apiRoot, drug-data endpoints by appending to fdbRoot, and help videos are
 * fixed absolute links. Both roots are read from JVM system properties once, when the class is
 * first loaded, and each derived URL is concatenated right then. After that the derived values
 * never change. Static fields initialise in textual order, so each root must stay declared above
 * every field that uses it; otherwise those fields would begin with "null".
 */
package com.dalretix.constants;

/**
 * The class has no instance state, and callers read its static fields directly.
 */
public class URL {

    /**
     * These three roots are public and not final, but only productionApiRoot feeds apiRoot, and
     * only as its default. Reassigning any of them after class load changes none of the final URLs
     * below, because those were already built.
     */
    public static String devApiRoot = "https://dev-api.app.example";
    public static String apiTestRoot = "https://test-api.app.example";
    public static String productionApiRoot = "https://api.app.example";

    // The "dalretix.apiRoot" system property, where set, points the app at another server.
    public static String apiRoot = System.getProperty("dalretix.apiRoot", productionApiRoot);

      public static String localApiRootJoeHome = "http://192.168.1.16:45455";
      public static String localApiRootOffice = "http://10.128.129.28:45455/";

    // API.FDB URLs, under the "dalretix.fdbRoot" system property where set.
    public static final String fdbRoot = System.getProperty("dalretix.fdbRoot", "https://api.fdbcloudconnector.com");
    public static final String getAllergies = fdbRoot + "/cc/api/v1_3/AllergenPicklist";
    public static final String getDiseases = fdbRoot + "/cc/api/v1_3/DXID";

    /**
     * Path case ("cc" or "CC") and API version ("v1_3" or "v1_4") differ from endpoint to
     * endpoint. Each is kept exactly as written, so a new endpoint should copy the form of the one
     * it resembles.
     */
    public static final String getDrugs = fdbRoot + "/CC/api/v1_3/DispensableDrugs";
    public static final String screen = fdbRoot + "/CC/api/v1_4/Screen";

    /**
     * The literal "{drugID}" placeholder stays in the string, and a caller must replace it with an
     * identifier before sending a request.
     */
    public static final String getDosage = fdbRoot + "/CC/api/v1_3/DispensableGenerics/{drugID}/DoseRecords";
    /**
     * The query string is already included here. After "{drugID}" is substituted, extra parameters
     * must be joined with "&", not "?".
     */
    public static final String getDrugFromUPC = fdbRoot + "/CC/api/v1_3/PackagedDrugs/{drugID}?callSystemName=Dalretix&callid=App";
    public static final String sideEffects = fdbRoot + "/cc/api/v1_3/DispensableDrugs/{drugID}/PatientEducationMonographs";

    // UPDATE APP
    public static final String updateApp = "https://play.google.com/store/apps/details?id=com.dalretix";

    // Patient API
    public static final String getLoe = apiRoot + "/api/patient/getloe";
    public static final String getPatientDrugs = apiRoot + "/api/patient/getdrugs";
    public static final String getPatientAllergies = apiRoot + "/api/patient/getallergies";
    public static final String getPatientDiseases = apiRoot + "/api/patient/getdiseases";
    public static final String removePatientDrugs = apiRoot + "/api/patient/removedrug";
    public static final String removePatientAllergies = apiRoot + "/api/patient/removeallergy";
    public static final String removePatientDisease = apiRoot + "/api/patient/removedisease";
    /**
     * Path segments mix case ("getdrugs" but "addDrug"). They are sent verbatim, so keep the exact
     * spelling when editing.
     */
    public static final String addPatientDrug = apiRoot + "/api/patient/addDrug";
    public static final String addPatientAllergy = apiRoot + "/api/patient/addAllergy";
    public static final String addPatientDisease = apiRoot + "/api/patient/addDisease";
    /**
     * These two share the "/api/patient/" prefix like the others, and they differ only in their
     * final segment.
     */
    public static final String hasCodeBeenVerified = apiRoot + "/api/patient/hasBeenVerified";
    public static final String verifyCode = apiRoot + "/api/patient/verifyCode";
    public static final String updatePatientInfo = apiRoot + "/api/patient/updatePatientInfo";
    public static final String updateLifestyle = apiRoot + "/api/patient/updateLifestyle";
    public static final String getLifestyle = apiRoot + "/api/patient/lifestyle";
    public static final String updateAddress = apiRoot + "/api/patient/updateAddress";
    public static final String getAddress = apiRoot + "/api/patient/address";
    public static final String checkDrugForGeneInteraction = apiRoot + "/api/patient/checkdrugforgeneinteraction";

    public static final String clearData = apiRoot + "/api/patient/cleardata";
    /**
     * The trailing slash lets a caller append an identifier directly, for example apiRoot +
     * "/api/patient/genetodrug/" + id, without adding a separator.
     */
    public static final String getInteractions = apiRoot + "/api/patient/genetodrug/"; // trailing slash included
    public static final String checkComboDrug = apiRoot + "/api/combodrug/check";

    /**
     * These three report endpoints hang off the same patient prefix. fullReport's path segment is
     * "fullscreen", not "fullReport".
     */
    public static final String generateReport = apiRoot + "/api/patient/generateReport";
    public static final String generateSingleDrugReport = apiRoot + "/api/patient/generatesingledrugreport";
    public static final String fullReport = apiRoot + "/api/patient/fullscreen";

    /**
     * Genetic results
     */
    public static final String generateGeneticResults = apiRoot + "/api/patient/generateGeneticResults";
    /**
     * This is paired with generateGeneticResults above, and both sit under "/api/patient/".
     */
    public static final String geneticResults = apiRoot + "/api/patient/geneticResults";


    // Account
    public static final String registerNewUser = apiRoot + "/Account/RegisterMobileUser";
    /**
     * Account endpoints sit directly under apiRoot, without the "/api" segment used by the patient
     * and combodrug paths.
     */
    public static final String lookupEmail = apiRoot + "/Account/LookupEmail";
    public static final String login = apiRoot + "/Account/LoginMobile";
    public static final String resetPassword = apiRoot + "/Account/ResetPasswordCodeMobile";
    public static final String sendEmailConfirmationRequest = apiRoot + "/Account/SendEmailConfirmationRequest";
    public static final String checkEmailConfirmation = apiRoot + "/Account/CheckEmailConfirmation";
    public static final String checkVersion = apiRoot + "/Account/CheckAndroidVersion";

    // Drug classes
    public static final String getDrugClasses = apiRoot + "/api/patient/getdrugclasses";
    /**
     * This sits under the patient prefix, like getDrugClasses above it.
     */
    public static final String getDrugsForDrugClass = apiRoot + "/api/patient/getdrugsfordrugclass";

    // Help Center PDF
    public static final String HelpPDFRoot = apiRoot + "/Content/HelpPDFs/";
    public static final String changeUsersPDF = "Missing";
    public static final String testresultsPDF = HelpPDFRoot + "040TestResultCodes.pdf";
    public static final String covidFactsPDF = HelpPDFRoot + "covid19FactsPDF.pdf";
    public static final String myMedicationsPDF = HelpPDFRoot + "050MyMedication.pdf";
    public static final String addMedPDF = HelpPDFRoot + "060AddMedication.pdf";
    public static final String medHistoryPDF = HelpPDFRoot + "070MedicalHistory.pdf";
    public static final String addIllnessPDF = HelpPDFRoot + "080AddIllness.pdf";
    public static final String allergyPDF = HelpPDFRoot + "090Allergies.pdf";
    public static final String addAllergyPDF = HelpPDFRoot + "100AddAllergy.pdf";
    public static final String lifestylePDF = HelpPDFRoot + "110MyLifestyle.pdf";
    public static final String contactInfoPDF = HelpPDFRoot + "115ContactInfo.pdf";
    public static final String myWarningsPDF = HelpPDFRoot + "120MyWarnings.pdf";
    public static final String chooseSearchTypePDF = HelpPDFRoot + "140ChooseSearchType.pdf";
    public static final String searchByNamePDF = HelpPDFRoot + "150SearchbyName.pdf";
    public static final String searchByNDCPDF = HelpPDFRoot + "160SearchbyNDC.pdf";
    public static final String drugCompatibilityPDF = HelpPDFRoot + "180DrugCompatibility.pdf";
    public static final String sendReportPDF = HelpPDFRoot + "190SendingReports.pdf";
    public static final String helpCenterPDF = HelpPDFRoot + "200HelpCenter.pdf";
    /**
     * Unlike the numbered files above it, this name has no numeric prefix, and it is kept exactly
     * as written.
     */
    public static final String healthAlertsPDF = HelpPDFRoot + "PZCoronavirusInfo.pdf";

    // Help Center Videos
    public static final String changeusers = "https://media.app.example/videos/changeusers.mp4";
    /**
     * The video links are absolute and fixed. They ignore both system properties, so pointing
     * apiRoot at another server still loads these from the same media host.
     */
    public static final String testresults = "https://media.app.example/videos/testresultcode.mp4";
    public static final String myMedicationsVideo = "https://media.app.example/videos/myMedications.mp4";
    public static final String addMedVideo = "https://media.app.example/videos/addNewMed.mp4";
    public static final String medHistoryVideo = "https://media.app.example/videos/medHistory.mp4";
    public static final String addIllnessVideo = "https://media.app.example/videos/addIllness.mp4";
    public static final String allergy = "https://media.app.example/videos/allergies.mp4";
    public static final String addAllergy = "https://media.app.example/videos/addallergy.mp4";
    public static final String lifestyle = "https://media.app.example/videos/lifestyle.mp4";
    public static final String contactinfo = "https://media.app.example/videos/contactinfo.mp4";
    public static final String myWarnings = "https://media.app.example/videos/mywarnings.mp4";
    public static final String drugconflictdetails = "https://media.app.example/videos/drugconflictdetails.mp4";
    public static final String familysharing = "https://media.app.example/videos/familysharing.mp4";
    public static final String familysharingemail = "https://media.app.example/videos/familysharingemail.mp4";
    public static final String checkMedsMain = "https://media.app.example/videos/checkMedicationsMain.mp4";
    public static final String checkMedsBarcode = "https://media.app.example/videos/checkMedsBarcode.mp4";
    public static final String checkMedsByName = "https://media.app.example/videos/checkMedsByName.mp4";
    public static final String checkMedsVideo = "https://media.app.example/videos/checkMeds.mp4";
    public static final String checkmedsresults = "https://media.app.example/videos/checkmedsresults.mp4";
    public static final String mainSendReport = "https://media.app.example/videos/mainSendReport.mp4";
    public static final String sendreportVideo = "https://media.app.example/videos/sendreport.mp4";
    public static final String helpCenter = "https://media.app.example/videos/helpCenter.mp4";
    /**
     * File-name case varies across the video links ("checkMeds" versus "checkmedsresults"), and
     * each is used exactly as written.
     */
    public static final String main = "https://media.app.example/videos/main.mp4";

}
