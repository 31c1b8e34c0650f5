/*
 * Fills one drug-gene interaction row from a JSONObject with a severity icon, a risk line, an
 * upper-cased message and optional advice. updateDrugInteractionView calls four private readers,
 * and each catches its own JSONException and falls back to defaults. A missing key therefore
 * blanks only the part that needs it.
 */
package com.dalretix.recyclerview.recyclerviewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalretix.R;
import com.dalretix.utilities.Utilities;

import org.json.JSONException;
import org.json.JSONObject;

public class DrugClassItemInteractionViewHolder extends RecyclerView.ViewHolder {
    ImageView drugItemInteractionSeverityImageView;
    TextView drugItemInteractionRiskDescTextView;
    TextView drugItemInteractionRecommendMessageTextView;
    TextView drugItemInteractionRecommendAdviceTextView;

    public DrugClassItemInteractionViewHolder(View itemView) {
        super(itemView);

        drugItemInteractionSeverityImageView = itemView.findViewById(R.id.imageview_drug_item_interaction_severity);
        drugItemInteractionRiskDescTextView = itemView.findViewById(R.id.textview_drug_item_interaction_risk_des);
        drugItemInteractionRecommendMessageTextView = itemView.findViewById(R.id.textview_drug_item_interaction_recommend_message);
        drugItemInteractionRecommendAdviceTextView = itemView.findViewById(R.id.textview_drug_item_interaction_recommend_advice);
    }

    public void updateDrugInteractionView(JSONObject interactions) {
        int imageResourceID = imageResourceIDForInteraction(interactions);
        drugItemInteractionSeverityImageView.setImageResource(imageResourceID);
        drugItemInteractionRiskDescTextView.setText(drugItemInteractionRiskDesc(interactions));
        drugItemInteractionRecommendMessageTextView.setText(drugItemInteractionRecommendMessage(interactions));
        drugItemInteractionRecommendAdviceTextView.setText(drugItemInteractionRecommendAdvice(interactions));

    }

    private int imageResourceIDForInteraction(JSONObject interaction) {
        int severityLevel = 0;
        String level = "";
        try {
            // SeverityLevel must be stored as an Integer. If it is missing, Loe is not read
            // either, and the lookup gets 0 and an empty level.
            severityLevel = (Integer) interaction.get("SeverityLevel");
            level = interaction.get("Loe").toString();
        } catch (JSONException e) {
            e.toString();
        }
        int imageResourceID = Utilities.getInstance().drugSeverityImageResource(severityLevel, level);
        return imageResourceID;
    }

    private String drugItemInteractionRiskDesc(JSONObject interaction) {
        String drugName = "";
        String drugGene = "";
        String drugDiplotype = "";

        try {
            drugName = (String) interaction.get("DrugName");
            drugGene = (String) interaction.get("Gene");
            drugDiplotype = (String) interaction.get("Diplotype");

        } catch (JSONException e) {
            e.toString();
        }

        String riskDescText = drugName.toUpperCase() + " AND " + drugGene.toUpperCase() + " WITH GENOTYPE " + drugDiplotype;
        if (drugDiplotype.contains("*")) {
            riskDescText = drugName.toUpperCase() + " AND " + drugGene.toUpperCase() + " WITH DIPLOTYPE " + drugDiplotype;
        }

        return riskDescText;
    }

    private String drugItemInteractionRecommendMessage(JSONObject interaction) {
        String message = "";

        try {
            // The message is upper-cased as read; a missing Message leaves the line empty.
            message = ((String) interaction.get("Message")).toUpperCase();
        } catch (JSONException e) {
            e.toString();
        }

        return message;
    }

    private String drugItemInteractionRecommendAdvice(JSONObject interaction) {
        String advice = "";

        try {
            // Advice is read only when "recommendation" is present and not JSON null, so when it
            // is absent the line is empty rather than a caught exception.
            if (!interaction.isNull("recommendation")) {
                JSONObject rec = (JSONObject) interaction.get("recommendation");
                advice = (String) rec.get("Advice");
            }

        } catch (JSONException e) {
            e.toString();
        }
        return advice;
    }
}
