/*
 * Part of the stand-in server (see StandInServer): the report PDFs (PDFBox), made from the
 * profile's data. An emailed report is only logged as a mail.
 */
package standin;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import standin.StandInServer.Reply;

final class Reports {
    private Reports() {}

    /** The PDF reply; with a recipient the mail is logged too. */
    static Reply send(JSONObject p, String type, String recipient, List<String> lines) throws IOException, JSONException {
        byte[] pdf = render(lines);
        if (!recipient.isEmpty())
            StandInServer.mail(recipient, "Your " + type + " report", "The " + type + " report for " + name(p) + " is attached (Report.pdf, " + pdf.length + " bytes).");
        return new Reply(200, "application/pdf", pdf);
    }

    static List<String> profileReport(JSONObject p, JSONObject screening, JSONArray geneHits) throws JSONException {
        List<String> l = header(p, screening == null ? "Basic Report" : "Advanced Report");
        l.add("#Medications");
        for (JSONObject m : items(p, "Drugs", l)) l.add(m.getString("DrugDesc"));
        l.add("#Medical conditions");
        for (JSONObject c : items(p, "Conditions", l)) l.add(c.getString("DiseaseDesc"));
        l.add("#Allergies");
        for (JSONObject a : items(p, "Allergies", l)) l.add(a.getString("AllergyDesc"));
        if (screening != null) {
            l.add("#Screening warnings");
            warnings(l, screening);
            if (!p.optString("Sample").isEmpty()) {
                l.add("#Drug-gene warnings");
                geneLines(l, geneHits);
            }
        }
        return l;
    }

    static List<String> genetic(JSONObject p, String sample) throws JSONException {
        List<String> l = header(p, "Genetic Results");
        l.add("Sample code: " + sample);
        l.add("#Gene results");
        JSONObject genes = StandInServer.samples.get(sample.toUpperCase()).getJSONObject("Genes");
        for (Iterator<String> it = genes.keys(); it.hasNext(); ) {
            String gene = it.next();
            l.add(gene + ": " + genes.getString(gene));
        }
        l.add("#Your medications and your genes");
        JSONArray hits = new JSONArray();
        for (JSONObject m : StandInServer.list(p.getJSONArray("Drugs"))) {
            JSONArray h = Fdb.geneHits(sample, m.getString("DrugDesc"), Fdb.ingredients(m.getString("DispensableDrugID")));
            for (int i = 0; i < h.length(); i++) hits.put(h.get(i));
        }
        geneLines(l, hits);
        return l;
    }

    static List<String> singleDrug(JSONObject p, String drugDesc, JSONArray geneHits, JSONObject screening) throws JSONException {
        List<String> l = header(p, "Single Drug Report");
        l.add("Drug checked: " + drugDesc);
        l.add("#Drug-gene check");
        if (p.optString("Sample").isEmpty()) l.add("No genetic results are linked to this profile.");
        else geneLines(l, geneHits);
        l.add("#Interactions with your medications, conditions, foods and allergies");
        warnings(l, screening);
        return l;
    }

    private static String name(JSONObject p) {
        return (p.optString("FirstName") + " " + p.optString("MiddleName") + " " + p.optString("LastName") + " " + p.optString("Suffix"))
                .replaceAll("\\s+", " ").trim();
    }

    private static List<String> header(JSONObject p, String title) throws JSONException {
        JSONObject a = p.getJSONObject("Address");
        List<String> l = new ArrayList<>();
        l.add("#" + title);
        l.add("Patient: " + name(p) + " (" + p.getString("Email") + ")");
        String dob = a.optString("DateOfBirth");
        l.add("Date of birth: " + (dob.length() >= 10 ? dob.substring(0, 10) : "not given") + "    Phone: " + a.optString("Phone"));
        l.add("Address: " + String.join(", ", a.optString("Address"), a.optString("City"), a.optString("State"), a.optString("Zipcode")));
        l.add("Report date: " + StandInServer.today());
        return l;
    }

    private static List<JSONObject> items(JSONObject p, String key, List<String> l) throws JSONException {
        List<JSONObject> items = StandInServer.list(p.getJSONArray(key));
        if (items.isEmpty()) l.add("None recorded.");
        return items;
    }

    private static void warnings(List<String> l, JSONObject s) throws JSONException {
        int before = l.size();
        for (JSONObject r : StandInServer.list(s.getJSONObject("DDIScreenResponse").getJSONArray("DDIScreenResults")))
            l.add("Drug-drug (severity " + r.get("Severity") + "): " + r.getJSONObject("ScreenDrug1").getString("DrugDesc") + " and "
                    + r.getJSONObject("ScreenDrug2").getString("DrugDesc") + ". " + r.getString("ClinicalEffectsNarrative"));
        for (JSONObject r : StandInServer.list(s.getJSONObject("DDCScreenResponse").getJSONArray("DDCScreenResults")))
            l.add("Drug-condition (severity " + r.get("Severity") + "): " + r.getString("DescDrug") + " and " + r.getString("HitConditionDesc")
                    + ". " + r.getString("ScreenMessage"));
        for (JSONObject r : StandInServer.list(s.getJSONObject("DFIScreenResponse").getJSONArray("DFIScreenResults")))
            l.add("Drug-food (significance " + r.get("Significance") + "): " + r.getString("ScreenMessage") + " " + r.getString("AdviceMessage"));
        for (JSONObject r : StandInServer.list(s.getJSONObject("DAScreenResponse").getJSONArray("DAScreenResults")))
            l.add("Drug-allergy: " + r.getString("ScreenMessage"));
        if (l.size() == before) l.add("No interactions found.");
    }

    private static void geneLines(List<String> l, JSONArray hits) throws JSONException {
        for (JSONObject h : StandInServer.list(hits))
            l.add(h.getString("DrugName") + " and " + h.getString("Gene") + " " + h.getString("Diplotype") + " (severity " + h.getInt("SeverityLevel")
                    + "): " + h.getString("Message") + " Advice: " + h.getJSONObject("recommendation").getString("Advice"));
        if (hits.length() == 0) l.add("No drug-gene interactions found.");
    }

    /** Lines starting with '#' are headings; long lines wrap; pages break as needed. */
    static byte[] render(List<String> lines) throws IOException {
        List<String> wrapped = new ArrayList<>();
        for (String line : lines) {
            String rest = line.replaceAll("[^\\x20-\\x7E]", "?");
            if (rest.startsWith("#") && !wrapped.isEmpty()) wrapped.add("");
            while (rest.length() > 95) {
                int cut = rest.lastIndexOf(' ', 95);
                if (cut <= 0) cut = 95;
                wrapped.add(rest.substring(0, cut));
                rest = "    " + rest.substring(cut).trim();
            }
            wrapped.add(rest);
        }
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            PDType1Font regular = new PDType1Font(Standard14Fonts.FontName.HELVETICA), bold = new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD);
            PDPageContentStream cs = null;
            float y = 0;
            for (String line : wrapped) {
                if (cs == null || y < 56) {
                    if (cs != null) {
                        cs.endText();
                        cs.close();
                    }
                    PDPage page = new PDPage(PDRectangle.LETTER);
                    doc.addPage(page);
                    cs = new PDPageContentStream(doc, page);
                    cs.beginText();
                    cs.newLineAtOffset(50, 740);
                    y = 740;
                }
                boolean heading = line.startsWith("#");
                cs.setFont(heading ? bold : regular, heading ? 13 : 10);
                cs.showText(heading ? line.substring(1) : line);
                cs.newLineAtOffset(0, -15);
                y -= 15;
            }
            if (cs != null) {
                cs.endText();
                cs.close();
            }
            doc.save(out);
            return out.toByteArray();
        }
    }
}
