/*
 * Part of the stand-in server (see StandInServer): the app API's /api/* calls on a patient
 * profile, which is found by the email in the body (Email, id or UserID). In-memory state only.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import standin.StandInServer.Reply;

final class Patient {
    private static final Set<String> OPS = Set.of("updatepatientinfo", "hasbeenverified", "verifycode", "geneticresults",
            "getdrugs", "adddrug", "removedrug", "getallergies", "addallergy", "removeallergy", "getdiseases", "adddisease",
            "removedisease", "lifestyle", "updatelifestyle", "address", "updateaddress", "genetodrug", "fullscreen",
            "generatereport", "generatesingledrugreport", "getdrugclasses", "getdrugsfordrugclass", "checkdrugforgeneinteraction");

    private Patient() {}

    /** op: the path after /api/, lower case, e.g. "patient/getdrugs" or "combodrug/check"; null when unknown. */
    static Reply route(String op, JSONObject b, JSONObject caller) throws Exception {
        String name = op.startsWith("patient/") ? op.substring(8) : op;
        if (!OPS.contains(name) && !op.equals("combodrug/check")) return null;
        String email = StandInServer.str(b, "Email", "id", "UserID");
        JSONObject p = StandInServer.profile(email);
        if (p == null && name.equals("updatepatientinfo")) {
            JSONObject acc = StandInServer.accountById(StandInServer.str(b, "UserId"));
            if (acc != null) p = StandInServer.profile(acc.getString("Email"));
        }
        if (p == null) return Reply.error(404, "No patient profile for '" + email + "'.");
        String sample = verified(p) ? p.getString("Sample") : "";
        switch (name) {
            case "updatepatientinfo":
                return Reply.json(200, sampleState(p).put("hasLifeStyleData", p.optJSONObject("Lifestyle") != null)
                        .put("linkedPatients", StandInServer.linkedPatients(caller)));
            case "hasbeenverified":
                return Reply.json(200, sampleState(p));
            case "verifycode": {
                JSONObject s = StandInServer.samples.get(StandInServer.str(b, "SampleCode").toUpperCase(Locale.ROOT));
                if (s == null) return Reply.message("failure");
                JSONObject owner = StandInServer.sampleOwner(s.getString("SampleCode"));
                if (owner != null && owner != p) return Reply.message("This sample code is already linked to another account.");
                p.put("Sample", s.getString("SampleCode"));
                return Reply.message("success");
            }
            case "geneticresults":
                if (sample.isEmpty()) return Reply.error(404, "No genetic results are linked to this account.");
                return Reports.send(p, "genetic", StandInServer.str(b, "Recipient", "recipient"), Reports.genetic(p, sample));
            case "getdrugs":
                return Reply.json(200, p.getJSONArray("Drugs"));
            case "adddrug":
                return add(p.getJSONArray("Drugs"), b, "medication", "DispensableDrugID", "DrugDesc", "DrugNameID");
            case "removedrug":
                return remove(p.getJSONArray("Drugs"), "DispensableDrugID", StandInServer.str(b, "DrugId", "DispensableDrugID"), "medication");
            case "getallergies":
                return Reply.json(200, p.getJSONArray("Allergies"));
            case "addallergy":
                return add(p.getJSONArray("Allergies"), b, "allergy", "AllergyID", "AllergyDesc", "AllergyConceptType");
            case "removeallergy":
                return remove(p.getJSONArray("Allergies"), "AllergyID", StandInServer.str(b, "allergyID", "AllergyID"), "allergy");
            case "getdiseases":
                return Reply.json(200, p.getJSONArray("Conditions"));
            case "adddisease":
                return add(p.getJSONArray("Conditions"), b, "condition", "DiseaseID", "DiseaseDesc");
            case "removedisease":
                return remove(p.getJSONArray("Conditions"), "DiseaseID", StandInServer.str(b, "DiseaseID"), "condition");
            case "lifestyle": {
                JSONObject stored = p.optJSONObject("Lifestyle"), out = new JSONObject();
                for (String k : StandInServer.LIFESTYLE) out.put(k, stored == null ? 0 : stored.optInt(k, 0));
                return Reply.json(200, out);
            }
            case "updatelifestyle": {
                JSONObject l = new JSONObject();
                for (String k : StandInServer.LIFESTYLE) {
                    String sent = k.equals("Tobacco") ? "Smoking" : k.equals("Over70") ? "Overage" : k;
                    l.put(k, b.optInt(sent, b.optInt(k, 0)) != 0 ? 1 : 0);
                }
                p.put("Lifestyle", l);
                return Reply.message("success");
            }
            case "address":
                return Reply.json(200, p.getJSONObject("Address"));
            case "updateaddress":
                return updateAddress(p, b);
            case "genetodrug":
                return Reply.json(200, medicationGeneHits(p, sample));
            case "fullscreen":
                return Reply.json(200, screen(p, null, null));
            case "generatereport": {
                String type = StandInServer.str(b, "reportType").toLowerCase(Locale.ROOT);
                if (!type.equals("basic") && !type.equals("advanced")) return Reply.error(400, "reportType must be basic or advanced.");
                return Reports.send(p, type, StandInServer.str(b, "recipient", "Recipient"),
                        Reports.profileReport(p, type.equals("advanced") ? screen(p, null, null) : null, medicationGeneHits(p, sample)));
            }
            case "generatesingledrugreport": {
                JSONObject drug = b.optJSONObject("drug");
                String id = drug == null ? "" : StandInServer.str(drug, "DispensableDrugID");
                if (id.isEmpty()) return Reply.error(400, "drug.DispensableDrugID is required.");
                String desc = drugDesc(id, StandInServer.str(drug, "DrugDesc"));
                return Reports.send(p, "single drug", StandInServer.str(b, "recipient", "Recipient"),
                        Reports.singleDrug(p, desc, Fdb.geneHits(sample, desc, Fdb.ingredients(id)), screen(p, id, desc)));
            }
            case "getdrugclasses": {
                Map<String, Integer> counts = new TreeMap<>();
                for (JSONObject d : StandInServer.drugs.values()) counts.merge(d.getString("Class"), 1, Integer::sum);
                JSONArray out = new JSONArray();
                for (Map.Entry<String, Integer> e : counts.entrySet()) out.put(new JSONObject().put("Class", e.getKey()).put("DrugCount", e.getValue()));
                return Reply.json(200, out);
            }
            case "getdrugsfordrugclass":
                return Reply.json(200, new JSONObject().put("results", new JSONObject().put("Drugs", classDrugs(StandInServer.str(b, "DrugClass"), sample))));
            case "checkdrugforgeneinteraction": {
                String id = StandInServer.str(b, "DispensableDrugID");
                List<Integer> ingredients = new ArrayList<>();
                JSONArray sent = b.optJSONArray("Ingredients");
                for (int i = 0; sent != null && i < sent.length(); i++) ingredients.add(sent.getInt(i));
                if (sent == null) ingredients = Fdb.ingredients(id);
                return Reply.json(200, Fdb.geneHits(sample, drugDesc(id, StandInServer.str(b, "DrugDesc")), ingredients));
            }
            default: { // combodrug/check
                String id = StandInServer.str(b, "DispensableDrugID");
                if (id.isEmpty()) return Reply.error(400, "DispensableDrugID is required.");
                return Reply.json(200, screen(p, id, drugDesc(id, StandInServer.str(b, "DrugDesc"))));
            }
        }
    }

    private static boolean verified(JSONObject p) {
        return StandInServer.samples.containsKey(p.optString("Sample").toUpperCase(Locale.ROOT));
    }

    private static JSONObject sampleState(JSONObject p) throws JSONException {
        JSONObject out = new JSONObject().put("isVerified", verified(p));
        if (verified(p)) out.put("results", new JSONObject().put("SampleCode", p.getString("Sample")).put("SampleID", p.getString("Sample")));
        return out;
    }

    private static String drugDesc(String id, String sent) throws JSONException {
        JSONObject d = StandInServer.drugs.get(id);
        return !sent.isEmpty() ? sent : d != null ? d.getString("DispensableDrugDesc") : id;
    }

    private static int indexOf(JSONArray items, String idKey, String id) throws JSONException {
        for (int i = 0; i < items.length(); i++) if (items.getJSONObject(i).optString(idKey).trim().equalsIgnoreCase(id)) return i;
        return -1;
    }

    private static Reply add(JSONArray items, JSONObject b, String what, String... keys) throws JSONException {
        String id = StandInServer.str(b, keys[0]);
        if (id.isEmpty()) return Reply.message("Please choose a " + what + ".");
        if (indexOf(items, keys[0], id) >= 0) return Reply.message("This " + what + " is already in your list.");
        JSONObject item = new JSONObject();
        for (String k : keys) item.put(k, StandInServer.str(b, k));
        items.put(item);
        return Reply.message("success");
    }

    private static Reply remove(JSONArray items, String idKey, String id, String what) throws JSONException {
        int i = indexOf(items, idKey, id);
        if (i < 0) return Reply.message("This " + what + " is not in your list.");
        items.remove(i);
        return Reply.message("success");
    }

    private static Reply updateAddress(JSONObject p, JSONObject b) throws JSONException {
        String dob = StandInServer.str(b, "DateOfBirth"), iso = "";
        if (!dob.isEmpty()) {
            SimpleDateFormat in = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
            in.setLenient(false);
            try {
                iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(in.parse(dob));
            } catch (ParseException e) {
                return Reply.error(400, "DateOfBirth must be MM/dd/yyyy.");
            }
        }
        p.put("Address", new JSONObject().put("Address", StandInServer.str(b, "Address")).put("City", StandInServer.str(b, "City"))
                .put("State", StandInServer.str(b, "State")).put("Zipcode", StandInServer.str(b, "Zipcode"))
                .put("Phone", b.optString("Phone").replaceAll("\\D", "")).put("DateOfBirth", iso));
        if (!iso.isEmpty()) p.put("BirthYear", iso.substring(0, 4));
        return Reply.message("success");
    }

    /** Drug-gene hits of all the profile's medications. */
    private static JSONArray medicationGeneHits(JSONObject p, String sample) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject m : StandInServer.list(p.getJSONArray("Drugs"))) {
            JSONArray hits = Fdb.geneHits(sample, m.getString("DrugDesc"), Fdb.ingredients(m.getString("DispensableDrugID")));
            for (int i = 0; i < hits.length(); i++) out.put(hits.get(i));
        }
        return out;
    }

    /** The profile's screening; with focusId, that drug added to the medications and only its results kept. */
    private static JSONObject screen(JSONObject p, String focusId, String focusDesc) throws JSONException {
        List<String[]> meds = new ArrayList<>();
        List<String> conds = new ArrayList<>(), alls = new ArrayList<>();
        for (JSONObject m : StandInServer.list(p.getJSONArray("Drugs"))) meds.add(new String[]{m.getString("DispensableDrugID"), m.getString("DrugDesc")});
        if (focusId != null) meds.add(new String[]{focusId, focusDesc});
        for (JSONObject c : StandInServer.list(p.getJSONArray("Conditions"))) conds.add(c.getString("DiseaseID"));
        for (JSONObject a : StandInServer.list(p.getJSONArray("Allergies"))) alls.add(a.getString("AllergyID"));
        return Fdb.screen(meds, conds, alls, focusId);
    }

    /** The data's drugs of one class, each with its gene interactions for the sample. */
    private static JSONArray classDrugs(String drugClass, String sample) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject d : StandInServer.drugs.values()) {
            if (!d.getString("Class").equalsIgnoreCase(drugClass)) continue;
            JSONArray hits = Fdb.geneHits(sample, d.getString("DrugNameDesc"), Fdb.ingredients(d.getString("DispensableDrugID")));
            int highest = 0; // the most severe level: 1 is the most severe, 0 means none
            for (int i = 0; i < hits.length(); i++) {
                int level = hits.getJSONObject(i).getInt("SeverityLevel");
                if (highest == 0 || level < highest) highest = level;
            }
            out.put(new JSONObject().put("DispensableDrugID", d.getString("DispensableDrugID")).put("DrugName", d.getString("DrugNameDesc"))
                    .put("Subclass", d.get("Subclass")).put("Interactions", hits).put("HighestSeverityLevel", highest)
                    .put("Loe", d.getString("Loe")).put("Message", d.getString("Message")));
        }
        return out;
    }
}
