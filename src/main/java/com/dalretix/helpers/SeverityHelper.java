/*
 * Static lookups that turn severity codes into hex color strings and message text for drug-drug,
 * drug-food, drug-disease and drug-gene results; only getDrugToGeneColor takes its code as a
 * String. Each method starts from a default, overwrites it in a switch and falls back to that
 * default for unlisted codes. Codes 1 to 3 share the same three colors across kinds, while the
 * catch-all color differs: #FFFFFF for drug-drug and drug-gene, #00FF00 for drug-food.
 */
package com.dalretix.helpers;

public class SeverityHelper {
    /**
     * Matches the code as text, so "1" gives #FF0000 but " 1" or "01" falls to #FFFFFF; a null
     * code throws NullPointerException from the String switch.
     */
    public static String getDrugToGeneColor(String severityLevel) {
        String hexColor = "#FFFFFF";
        switch(severityLevel) {
            case "1":
                hexColor = "#FF0000";
                break;
            case "2":
                hexColor = "#FFFF00";
                break;
            case "3":
                hexColor = "#BBE000";
                break;
            case "4":
                hexColor = "#4FC70D";
                break;
            default:
                hexColor = "#FFFFFF";

        }

        return hexColor;
    }

    /**
     * Same palette as the gene colors but numeric, with code 9 sharing code 4's #4FC70D; e.g. 9
     * gives #4FC70D and 0 gives #FFFFFF.
     */
    public static String getDrugToDrugColor(int severityLevel) {
        String hexColor = "#FFFFFF";
        switch(severityLevel) {
            case 1:
                hexColor = "#FF0000";
                break;
            case 2:
                hexColor = "#FFFF00";
                break;
            case 3:
                hexColor = "#BBE000";
                break;
            case 4:
            case 9:
                hexColor = "#4FC70D";
                break;
            default:
                hexColor = "#FFFFFF";

        }

        return hexColor;
    }

    /**
     * Only codes 1 to 3 have their own colors; 4, 9 and any other value all fall to #00FF00, the
     * one default in this class that is not #FFFFFF.
     */
    public static String getDrugToFoodColor(int severityLevel) {
        String hexColor = "#00FF00";
        switch(severityLevel) {
            case 1:
                hexColor = "#FF0000";
                break;
            case 2:
                hexColor = "#FFFF00";
                break;
            case 3:
                hexColor = "#BBE000";
                break;
            default:
                hexColor = "#00FF00";

        }

        return hexColor;
    }

    /**
     * Codes 1, 2, 3 and 9 have messages, each ending with the same advice to contact a healthcare
     * professional; 4 and anything else give "No information", so a code colored #4FC70D by
     * getDrugToDrugColor may still read as no information.
     */
    public static String getDrugToDrugSeverity(int severityLevel) {
        String severityMessage = "No information";
        switch(severityLevel) {
            case 1:
                severityMessage =
                        "Severe Interaction - These medicines may interact and cause very harmful effects and are usually not taken together.  Contact your healthcare professional (e.g. doctor or pharmacist) for more information";
                break;
            case 2:
                severityMessage =
                        "Serious Interaction - These medicines may interact and cause very harmful effects.  Contact your healthcare professional (e.g. doctor or pharmacist) for more information";
                break;
            case 3:
                severityMessage =
                        "Moderate Interaction - These medicines may cause some risk when taken together.  Contact your healthcare professional (e.g. doctor or pharmacist) for more information";
                break;
            case 9:
                severityMessage =
                        "Unknown - Alternative Therapy Interaction.  Warning: These medications may cause some risk when taken together.  Contact your healthcare professional (e.g. doctor or pharmacist) for more information";
                break;
            default:
                severityMessage = "No information";
        }

        return severityMessage;
    }

    /**
     * Three levels only, matching getDrugToFoodColor's three colors; every other code returns "No
     * information".
     */
    public static String getDrugToFoodSeverity(int severityLevel) {
        String severityMessage = "No information";
        switch(severityLevel) {
            case 1:
                severityMessage = "Most Significant - Action needed to reduce risk of adverse interaction usually required.";
                break;
            case 2:
                severityMessage = "More Significant - Assess risk and take action as needed.";
                break;
            case 3:
                severityMessage = "Significant - Conservative measures should be taken until more is known.";
                break;
            default:
                severityMessage = "No information";
        }

        return severityMessage;
    }

    /**
     * Codes 1 to 3 and 9 have text; this class has no color method for this kind.
     */
    public static String getDrugToDiseaseSeverity(int severityLevel) {
        String severityMessage = "No information";
        switch(severityLevel) {
            case 1:
                severityMessage = "Contraindication - Reserved for warnings that are most significant, where harm is likely to occur to patient.  The drug should generally not be given.";
                break;
            case 2:
                severityMessage = "Severe Warning - A tempered contraindication that is clinically significant, where the condition can be managed or treated before the drug may be given safely.";
                break;
            case 3:
                severityMessage = "Moderate - Adequate patient monitoring is recommended for safer drug use.";
                break;
            case 9:
                severityMessage = "Unknown - Contact your healthcare professional (e.g. doctor or pharmacist) for more information";
                break;
            default:
                severityMessage = "No information";
        }

        return severityMessage;
    }

    /**
     * Labels for codes 1 to 4 pair with getDrugToGeneColor's colors and repeat the labels
     * Interaction.convertSeverity assigns; its default differs from the other methods' "No
     * information".
     */
    public static String getDrugToGeneSeverity(int severityLevel) {
        String severityMessage = "No pharmacogenetic data available";
        switch(severityLevel) {
            case 1:
                severityMessage =
                        "Major Interaction";
                break;
            case 2:
                severityMessage =
                        "Moderate Interaction";
                break;
            case 3:
                severityMessage =
                        "Minimal Interaction";
                break;
            case 4:
                severityMessage =
                        "No Interaction";
                break;
            default:
                severityMessage =
                        "No pharmacogenetic data available";
                break;
        }

        return severityMessage;
    }
}
