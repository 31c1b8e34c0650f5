/*
 * Part of the stand-in server (see StandInServer): the FDB drug-database API (/CC/api/... and
 * /cc/api/...) over data.json, plus the screening and drug-gene checks the app API reuses.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import standin.StandInServer.Reply;

final class Fdb {
    private static final String[] DRUG_FIELDS = {"DispensableDrugID", "DispensableDrugDesc", "DrugNameID", "DrugNameDesc", "DoseFormDesc", "Ingredients"};

    private Fdb() {}

    /** seg: the path after /CC/api/, e.g. [v1_3, DispensableDrugs, 100101]; null when unknown. */
    static Reply route(String method, List<String> seg, Map<String, String> q, JSONObject body) throws JSONException {
        String p = String.join("/", seg).toLowerCase(Locale.ROOT);
        String id = seg.size() > 2 ? seg.get(2).trim() : "";
        JSONObject drug = StandInServer.drugs.get(id);
        if (p.equals("v1_3/dispensabledrugs")) {
            List<JSONObject> items = new ArrayList<>();
            for (JSONObject d : StandInServer.drugs.values()) items.add(publicDrug(d));
            return search(items, "DispensableDrugDesc", q);
        }
        if (p.equals("v1_3/allergenpicklist")) return search(StandInServer.allergens.values(), "PicklistDesc", q);
        if (p.equals("v1_3/dxid")) return search(StandInServer.conditions.values(), "MedicalConditionDesc", q);
        if (p.matches("v1_3/dispensabledrugs/[^/]+")) {
            if (drug == null) return Reply.error(404, "Dispensable drug " + id + " was not found.");
            return Reply.json(200, new JSONObject().put("DispensableDrug", publicDrug(drug)));
        }
        if (p.matches("v1_3/dispensabledrugs/[^/]+/patienteducationmonographs")) {
            if (drug == null) return Reply.error(404, "No monograph for dispensable drug " + id + ".");
            return Reply.json(200, new JSONObject().put("Monograph", new JSONObject().put("DispensableDrugID", id)
                    .put("Language", q.getOrDefault("language", "English")).put("Sections", drug.getJSONArray("Monograph"))));
        }
        if (p.matches("v1_3/packageddrugs/[^/]+")) {
            for (JSONObject d : StandInServer.drugs.values())
                if (id.equals(d.optString("NDC11")))
                    return Reply.json(200, new JSONObject().put("PackagedDrug", new JSONObject().put("PackagedDrugID", id)
                            .put("DispensableDrugID", d.getString("DispensableDrugID")).put("DispensableDrugDesc", d.getString("DispensableDrugDesc"))
                            .put("DrugNameID", d.getString("DrugNameID"))));
            return Reply.error(404, "Packaged drug " + id + " was not found.");
        }
        if (p.equals("v1_4/screen") && method.equalsIgnoreCase("POST")) {
            JSONObject profile = body.optJSONObject("ScreenProfile");
            if (profile == null) return Reply.error(400, "ScreenProfile is required.");
            List<String[]> screenDrugs = new ArrayList<>();
            for (JSONObject d : StandInServer.list(profile.optJSONArray("ScreenDrugs"))) {
                String drugId = d.optString("DrugID");
                JSONObject known = StandInServer.drugs.get(drugId.trim());
                screenDrugs.add(new String[]{drugId, known == null ? drugId : known.getString("DispensableDrugDesc")});
            }
            List<String> conds = new ArrayList<>(), alls = new ArrayList<>();
            for (JSONObject c : StandInServer.list(profile.optJSONArray("ScreenConditions"))) conds.add(c.optString("ConditionID", c.optString("MedicalConditionID")));
            for (JSONObject a : StandInServer.list(profile.optJSONArray("ScreenAllergens"))) alls.add(a.optString("AllergenID", a.optString("PicklistID")));
            return Reply.json(200, screen(screenDrugs, conds, alls, null));
        }
        return null;
    }

    private static JSONObject publicDrug(JSONObject d) throws JSONException {
        JSONObject out = new JSONObject();
        for (String f : DRUG_FIELDS) out.put(f, d.get(f));
        return out.put("StatusCodeDesc", "Active");
    }

    /** searchText over field: startsWith (case-insensitive prefix) or exhaustive (substring); searchfilter, limit, responsefields. */
    private static Reply search(Collection<JSONObject> all, String field, Map<String, String> q) throws JSONException {
        String text = q.getOrDefault("searchText", "").trim().toLowerCase(Locale.ROOT);
        boolean anywhere = "exhaustive".equalsIgnoreCase(q.getOrDefault("searchType", "").trim());
        String[] filter = q.getOrDefault("searchfilter", "").split(":", 2);
        String limit = q.getOrDefault("limit", "All");
        int max = limit.matches("\\d+") ? Integer.parseInt(limit) : Integer.MAX_VALUE;
        String fields = q.getOrDefault("responsefields", "").trim();
        JSONArray items = new JSONArray();
        for (JSONObject item : all) {
            String desc = item.optString(field).toLowerCase(Locale.ROOT);
            if (!(anywhere ? desc.contains(text) : desc.startsWith(text))) continue;
            if (filter.length == 2 && !item.optString(filter[0].trim()).equalsIgnoreCase(filter[1].trim())) continue;
            if (items.length() >= max) break;
            JSONObject out = new JSONObject();
            if (fields.isEmpty()) out = new JSONObject(item.toString());
            else for (String f : fields.split(",")) if (item.has(f.trim())) out.put(f.trim(), item.get(f.trim()));
            items.put(out);
        }
        return Reply.json(200, new JSONObject().put("Items", items));
    }

    private static JSONObject ref(String id, String desc) throws JSONException {
        return new JSONObject().put("DrugID", id).put("DrugDesc", desc).put("DrugConceptType", "DispensableDrug");
    }

    /**
     * Screens drugs ({DrugID as given, DrugDesc}) against each other (DDI), the condition ids (DDC),
     * foods (DFI) and the allergen ids (DA). focus, when not null, keeps only results involving that drug id.
     */
    static JSONObject screen(List<String[]> screenDrugs, Collection<String> conds, Collection<String> alls, String focus) throws JSONException {
        JSONArray ddi = new JSONArray(), ddc = new JSONArray(), dfi = new JSONArray(), da = new JSONArray();
        Set<String> seenPairs = new HashSet<>(), seenDrugs = new HashSet<>();
        for (int i = 0; i < screenDrugs.size(); i++) {
            String id1 = screenDrugs.get(i)[0].trim(), desc1 = screenDrugs.get(i)[1];
            boolean focused1 = focus == null || id1.equalsIgnoreCase(focus);
            for (int j = i + 1; j < screenDrugs.size(); j++) {
                String id2 = screenDrugs.get(j)[0].trim();
                if (id1.equalsIgnoreCase(id2) || !(focused1 || id2.equalsIgnoreCase(focus))) continue;
                for (JSONObject x : StandInServer.list(StandInServer.data.getJSONArray("drugDrug"))) {
                    List<String> pair = StandInServer.strings(x.getJSONArray("Drugs"));
                    if (!pair.contains(id1) || !pair.contains(id2) || !seenPairs.add(pair.toString())) continue;
                    ddi.put(new JSONObject().put("ScreenDrug1", ref(screenDrugs.get(i)[0], desc1)).put("ScreenDrug2", ref(screenDrugs.get(j)[0], screenDrugs.get(j)[1]))
                            .put("Severity", x.getInt("Severity")).put("ClinicalEffectsNarrative", x.getString("Narrative"))
                            .put("ScreenMessage", desc1 + " may interact with " + screenDrugs.get(j)[1] + "."));
                }
            }
            if (!focused1 || !seenDrugs.add(id1)) continue;
            for (JSONObject x : StandInServer.list(StandInServer.data.getJSONArray("drugCondition"))) {
                JSONObject c = StandInServer.conditions.get(x.getString("Condition"));
                if (x.getString("Drug").equals(id1) && conds.contains(x.getString("Condition")))
                    ddc.put(new JSONObject().put("ScreenDrug", ref(screenDrugs.get(i)[0], desc1)).put("DescDrug", desc1)
                            .put("HitConditionID", c.getString("MedicalConditionID")).put("HitConditionDesc", c.getString("MedicalConditionDesc"))
                            .put("Severity", x.getInt("Severity")).put("ScreenMessage", x.getString("Message")));
            }
            for (JSONObject x : StandInServer.list(StandInServer.data.getJSONArray("drugFood")))
                if (x.getString("Drug").equals(id1))
                    dfi.put(new JSONObject().put("ScreenDrugs", new JSONArray().put(ref(screenDrugs.get(i)[0], desc1))).put("FoodDesc", x.getString("Food"))
                            .put("Significance", x.getInt("Significance")).put("AdviceMessage", x.getString("Advice"))
                            .put("ScreenMessage", desc1 + " interacts with " + x.getString("Food").toLowerCase(Locale.ROOT) + "."));
            for (JSONObject x : StandInServer.list(StandInServer.data.getJSONArray("drugAllergen"))) {
                JSONObject a = StandInServer.allergens.get(x.getString("Allergen"));
                if (x.getString("Drug").equals(id1) && alls.contains(x.getString("Allergen")))
                    da.put(new JSONObject().put("ScreenDrugs", new JSONArray().put(ref(screenDrugs.get(i)[0], desc1)))
                            .put("ScreenAllergen", new JSONObject().put("AllergenID", a.getString("PicklistID")).put("AllergenDesc", a.getString("PicklistDesc")))
                            .put("ScreenMessage", desc1 + " may cause a reaction in patients allergic to " + a.getString("PicklistDesc") + "."));
            }
        }
        return new JSONObject()
                .put("DDIScreenResponse", new JSONObject().put("IsSuccessful", true).put("DDIScreenResults", ddi))
                .put("DDCScreenResponse", new JSONObject().put("IsSuccessful", true).put("DDCScreenResults", ddc))
                .put("DFIScreenResponse", new JSONObject().put("IsSuccessful", true).put("DFIScreenResults", dfi))
                .put("DAScreenResponse", new JSONObject().put("IsSuccessful", true).put("DAScreenResults", da));
    }

    /**
     * Drug-gene hits of these ingredient ids against the sample's diplotypes, in the genetodrug element
     * shape (plus Loe and recommendation, which the drug-class screens read). [] without a sample.
     */
    static JSONArray geneHits(String sampleCode, String drugName, Collection<Integer> ingredients) throws JSONException {
        JSONArray out = new JSONArray();
        JSONObject sample = StandInServer.samples.get(sampleCode.trim().toUpperCase(Locale.ROOT));
        if (sample == null) return out;
        JSONObject genes = sample.getJSONObject("Genes");
        for (JSONObject x : StandInServer.list(StandInServer.data.getJSONArray("drugGene"))) {
            int ingredient = x.getInt("IngredientID");
            if (!ingredients.contains(ingredient) || !x.getString("Diplotype").equals(genes.optString(x.getString("Gene")))) continue;
            out.put(new JSONObject().put("SeverityLevel", x.getInt("SeverityLevel")).put("IngredientName", ingredientName(ingredient))
                    .put("IngredientMessage", x.getString("IngredientMessage")).put("DrugName", drugName).put("Snp", x.getString("Snp"))
                    .put("Diplotype", x.getString("Diplotype")).put("Gene", x.getString("Gene")).put("Message", x.getString("Message"))
                    .put("Loe", x.getString("Loe")).put("recommendation", new JSONObject().put("Advice", x.getString("Advice"))));
        }
        return out;
    }

    static List<Integer> ingredients(String drugId) throws JSONException {
        List<Integer> out = new ArrayList<>();
        JSONObject d = StandInServer.drugs.get(drugId == null ? "" : drugId.trim());
        if (d != null) for (JSONObject i : StandInServer.list(d.getJSONArray("Ingredients"))) out.add(i.getInt("IngredientID"));
        return out;
    }

    private static String ingredientName(int id) throws JSONException {
        for (JSONObject d : StandInServer.drugs.values())
            for (JSONObject i : StandInServer.list(d.getJSONArray("Ingredients")))
                if (i.getInt("IngredientID") == id) return i.getString("IngredientDesc");
        return String.valueOf(id);
    }
}
