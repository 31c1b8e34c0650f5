/*
 * Shows a yes/no questionnaire about foods, drinks and personal conditions, and keeps the answers
 * as 0/1 ints in three index-aligned arrays that are synced with the "user" preferences and a
 * server. onCreate first fills the arrays from preferences, then builds one switch row per answer
 * from them, and then posts the stored email to the lifestyle lookup endpoint. Replies come back
 * through onDataReceived, which posts its UI work to the main looper. A lookup reply is copied
 * into the arrays and the table is rebuilt; a save reply shows a toast and, on "success", restarts
 * the task at TabActivity.
 */
package com.dalretix.controllers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.dalretix.R;
import com.dalretix.constants.URL;
import com.dalretix.helpers.ErrorHandlerHelper;
import com.dalretix.helpers.NetworkGateway;
import com.dalretix.interfaces.NetworkInterface;
import com.dalretix.utilities.ProgressIndicator;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Implements NetworkInterface so that the NetworkGateway built in onCreate can report each reply
 * to onDataReceived and each transport failure to onCallFailed. Because onDataReceived is
 * synchronized, overlapping replies for the lookup and the save are handled one at a time on this
 * instance.
 */
public class LifestyleActivity extends AppCompatActivity implements NetworkInterface
{
    // chart variables
    private Serving selectedItem;
    /**
     * Labels and value arrays are parallel by index, and saveInfo, loadStoredAnswers and
     * setUserLifestyle all address items by these positions, so reordering or inserting here needs
     * the same change in all three.
     */
    private String food[] = {"Soy", "Citrus", "Protein", "Fiber", "Chocolate", "Cheese", "Sour Cream","Yogurt", "Fruit", "Egg", "Tofu", "Fish", "Nuts"};
    /**
     * Switch clicks write only 0 or 1 here, but loaded entries hold whatever parseInt or getInt
     * returned, so any int can appear; only an exact 1 shows as a checked switch.
     */
    private int foodValues[] = {0,0,0,0,0,0,0,0,0,0,0,0,0};
    private String beverages[] = {"Milk","Soda","Tea","Coffee","Alcohol"};
    private int beverageValues[] = {0,0,0,0,0};
    private String lifestyle[] = {"Smoking?","Pregnant?","Menopausal?","Over 70?"};
    private int lifestyleValues[] = {0,0,0,0};
    public enum Serving {SOY, CITRUS, PROTEIN, FIBER, CHOCOLATE, CHEESE, SOUR, YOGURT, FRUIT, EGG, TOFU, FISH, NUTS, MILK, SODA, TEA, COFFEE, ALCOHOL, SMOKING, PREGNANT, MENOPAUSE, OVER70};

    // food consumption
    private int soyServing = 0;
    /**
     * These per-item fields, like soyServing above, are filled only by loadStoredAnswers and are
     * then copied into the arrays. The table, saveInfo and both network calls read the arrays, not
     * these fields.
     */
    private int citrusServing = 0;
    private int proteinServing = 0;
    private int fiberServing = 0;
    private int chocolateServing = 0;
    private int cheeseServing = 0;
    private int sourCreamServing = 0;
    private int yogurtServing = 0;
    private int fruitServing = 0;
    private int eggServing = 0;
    private int tofuServing = 0;
    private int fishServing = 0;
    private int nutsServing = 0;
    private int milkServing = 0;
    private int sodaServing = 0;
    private int teaServing = 0;
    private int coffeeServing = 0;
    private int smoker = 0;
    /**
     * Holds the alcohol answer, beverageValues[4]; the alcohol item has no field of its own.
     */
    private int drinker = 0;
    private int pregnant = 0;
    private int menopause = 0;
    private int over70 = 0;

    // views
    private ConstraintLayout parent;
    private LinearLayout tableView;
    private LayoutInflater inflater;
    private SharedPreferences sharedPreferences;
    private ImageView helpIcon;

    // button views
    private ConstraintLayout cancel;
    private ConstraintLayout save;
    private Button saveButton;
    private Button cancelButton;

    // person email
    private String email;

    // lifestyle set
    private boolean lifestyleSet = false;
    private boolean modalSeen = false;
    private NetworkGateway networkGateway;
    /**
     * Bound to the main looper in onCreate; the network callbacks post through it to touch views
     * and show toasts on the UI thread.
     */
    private Handler mainHandler;

    /**
     * An empty string means no toast is pending. The non-200 and parse-failure paths in
     * onDataReceived set it, and onCallFailed sets it too.
     */
    String toastMessage = "";


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must exist before the first request is sent, because both callbacks post through it.
        mainHandler = new Handler(getApplicationContext().getMainLooper());

        // inflate the lifestyle layout
        inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent and attached only by setContentView at the end of onCreate, so
        // every findViewById below searches this detached tree.
        parent = (ConstraintLayout) inflater.inflate(R.layout.activity_lifestyle, null);

        // check for shared preferences
        sharedPreferences = getSharedPreferences("user", MODE_PRIVATE);
        // Falls back to an empty string when no email is stored, and that value is sent unchanged
        // in both requests.
        email = sharedPreferences.getString("Email", "");

        // The gateway calls this activity back through the NetworkInterface methods when a post
        // completes or fails.
        networkGateway = new NetworkGateway(this, getApplicationContext());
        tableView = parent.findViewById(R.id.tableView);


        helpIcon = parent.findViewById(R.id.helpIcon);
        helpIcon.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {

                // go to the PDFViewer activity
                Intent i = new Intent(getApplicationContext(), PDFViewerActivity.class);

                // passing in the url of the document
                i.putExtra("pdfUrl", URL.lifestylePDF);

                startActivity(i);
            }
        });

        // The order matters. Stored answers must be in the arrays before setupTable reads them to
        // set each switch, and the server lookup goes last so that its reply can replace them and
        // rebuild the table.
        loadStoredAnswers();
        setupTable();
        getUserLifestyle();

        setContentView(parent);
    }

    @Override
    public void onBackPressed() {

        // call the super onBackPressed call
        super.onBackPressed();

    }

    /**
     * Writes the current answers to preferences with commit, which returns only after the write,
     * and sets the lifestyleSet flag. It then shows the progress indicator and posts the same
     * values plus the email to the update endpoint. The reply is handled in onDataReceived, so
     * preferences already hold the new answers whatever the server replies.
     */
    public void saveInfo(){

        // get the shared preferences
        SharedPreferences.Editor editor = getSharedPreferences("user", MODE_PRIVATE).edit();

        // put values into sharedpreferences
        editor.putString("soy", Integer.toString(foodValues[0]));
        // Values are stored as strings because loadStoredAnswers reads them with getString and
        // parseInt; an int stored under these keys would make getString throw ClassCastException.
        editor.putString("citrus", Integer.toString(foodValues[1]));
        editor.putString("protein", Integer.toString(foodValues[2]));
        editor.putString("fiber", Integer.toString(foodValues[3]));
        editor.putString("chocolate", Integer.toString(foodValues[4]));
        editor.putString("cheese", Integer.toString(foodValues[5]));
        editor.putString("sourcream", Integer.toString(foodValues[6]));
        editor.putString("yogurt", Integer.toString(foodValues[7]));
        editor.putString("fruit", Integer.toString(foodValues[8]));
        editor.putString("egg", Integer.toString(foodValues[9]));
        editor.putString("tofu", Integer.toString(foodValues[10]));
        editor.putString("fish", Integer.toString(foodValues[11]));
        editor.putString("nuts", Integer.toString(foodValues[12]));
        editor.putString("milk", Integer.toString(beverageValues[0]));
        editor.putString("soda", Integer.toString(beverageValues[1]));
        editor.putString("tea", Integer.toString(beverageValues[2]));
        editor.putString("coffee", Integer.toString(beverageValues[3]));
        editor.putString("alcohol", Integer.toString(beverageValues[4]));
        editor.putString("smoking", Integer.toString(lifestyleValues[0]));
        editor.putString("pregnant", Integer.toString(lifestyleValues[1]));
        editor.putString("menopause", Integer.toString(lifestyleValues[2]));
        editor.putString("over70", Integer.toString(lifestyleValues[3]));

        // set lifestyleSet
        editor.putBoolean("lifestyleSet", true);

        // commit shared preferences
        editor.commit();

        // set lifestyleSet
        lifestyleSet = true;

        // onDataReceived or onCallFailed removes this indicator when the request finishes.
        ProgressIndicator.getInstance().displayProgressIndicator(inflater, parent);

        // save information
        try {

            // create JSON Object
            JSONObject j = new JSONObject();
            // The JSON keys go in the same index order as the preference keys above; for example,
            // foodValues[6] goes out as "SourCream" here and as "sourcream" in preferences.
            j.put("Email", this.email);
            j.put("Soy", foodValues[0]);
            j.put("Citrus", foodValues[1]);
            j.put("Protein", foodValues[2]);
            j.put("Fiber", foodValues[3]);
            j.put("Chocolate", foodValues[4]);
            j.put("Cheese", foodValues[5]);
            j.put("SourCream", foodValues[6]);
            j.put("Yogurt", foodValues[7]);
            j.put("Fruit", foodValues[8]);
            j.put("Egg", foodValues[9]);
            j.put("Tofu", foodValues[10]);
            j.put("Fish", foodValues[11]);
            j.put("Nuts", foodValues[12]);
            j.put("Milk", beverageValues[0]);
            j.put("Soda", beverageValues[1]);
            j.put("Tea", beverageValues[2]);
            j.put("Coffee", beverageValues[3]);
            j.put("Alcohol", beverageValues[4]);
            j.put("Smoking", lifestyleValues[0]);
            j.put("Pregnant", lifestyleValues[1]);
            j.put("Menopause", lifestyleValues[2]);
            j.put("Overage", lifestyleValues[3]);

            // make network call to update risk factors
            networkGateway.postRequest(URL.updateLifestyle, j);

        } catch(Exception e){
            e.toString();
        }

    }

    /**
     * Appends rows to tableView and never clears it, so a caller that rebuilds must call
     * removeAllViews first, as setUserLifestyle does. It builds three labeled sections with one
     * switch row per label entry, followed by the save and cancel buttons. Each switch starts from
     * its array value and writes 1 or 0 back to the same index when clicked.
     */
    public void setupTable(){

        // setup save and cancel button
        save = (ConstraintLayout) inflater.inflate(R.layout.lifestyle_button, null);
        saveButton = save.findViewById(R.id.lifestyleButton);
        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // save the lifestyle information
                saveInfo();
            }
        });
        cancel = (ConstraintLayout) inflater.inflate(R.layout.lifestyle_button, null);
        cancelButton = cancel.findViewById(R.id.lifestyleButton);
        cancelButton.setBackgroundColor(Color.parseColor("#98a2ce"));
        cancelButton.setText("Cancel");
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // close the lifestyle builder
                onBackPressed();
            }
        });


        TextView eatsView = (TextView) inflater.inflate(R.layout.lifestyle_section_label, null);
        eatsView.setText("Do you consume?");
        tableView.addView(eatsView);

        for(int i = 0; i < food.length; i++) {

            ConstraintLayout temp = (ConstraintLayout) inflater.inflate(R.layout.lifestyle_selector_cell, null);

            TextView itemTextView = temp.findViewById(R.id.itemTextView);
            final Switch switcher = temp.findViewById(R.id.switcher);
            // A final copy of the loop index is captured so that each listener writes only its own
            // slot; for example, the fourth row captures 3 and updates foodValues[3], Fiber.
            final int index = i;
            switcher.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses a click listener instead of a checked-change listener, so the
                    // programmatic setChecked below sets the starting state without writing into
                    // the array.
                    foodValues[index] = switcher.isChecked() ? 1 : 0;
                }
            });
            // A stored 0, or any number other than 1 from storage or the server, shows as
            // unchecked.
            switcher.setChecked(foodValues[i] == 1 ? true : false);
            itemTextView.setText(food[i]);

            tableView.addView(temp);
        }

        // drink
        TextView drinkView = (TextView) inflater.inflate(R.layout.lifestyle_section_label, null);
        drinkView.setText("Do you drink?");
        tableView.addView(drinkView);

        // Same row pattern as the food section, indexed into beverages and beverageValues.
        for(int i = 0; i < beverages.length; i++) {

            ConstraintLayout temp = (ConstraintLayout) inflater.inflate(R.layout.lifestyle_selector_cell, null);

            TextView itemTextView = temp.findViewById(R.id.itemTextView);
            final Switch switcher = temp.findViewById(R.id.switcher);
            final int index = i;
            switcher.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    beverageValues[index] = switcher.isChecked() ? 1 : 0;
                }
            });
            switcher.setChecked(beverageValues[i] == 1 ? true : false);
            itemTextView.setText(beverages[i]);

            tableView.addView(temp);
        }

        // lifestyle questions
        TextView lifestyleView = (TextView) inflater.inflate(R.layout.lifestyle_section_label, null);
        lifestyleView.setText("Are you?");
        tableView.addView(lifestyleView);

        // Same row pattern again, for the four lifestyle questions and lifestyleValues.
        for(int i = 0; i < lifestyle.length; i++) {

            ConstraintLayout temp = (ConstraintLayout) inflater.inflate(R.layout.lifestyle_selector_cell, null);

            TextView itemTextView = temp.findViewById(R.id.itemTextView);
            final Switch switcher = temp.findViewById(R.id.switcher);
            final int index = i;
            switcher.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    lifestyleValues[index] = switcher.isChecked() ? 1 : 0;
                }
            });
            switcher.setChecked(lifestyleValues[i] == 1 ? true : false);
            itemTextView.setText(lifestyle[i]);

            tableView.addView(temp);
        }

        // add buttons
        tableView.addView(save);
        tableView.addView(cancel);
    }

    /**
     * Loads stored answers into the value arrays; no views are touched.
     */
    public void loadStoredAnswers(){

        //get any values saved in sharedPreferences as part of this activity
        SharedPreferences sharedPreferences = getSharedPreferences("user", MODE_PRIVATE);

        // check if lifestyle has been set
        lifestyleSet = sharedPreferences.getBoolean("lifestyleSet", false);

        if(sharedPreferences != null){

            // If no save or successful lookup has set the flag yet, the arrays keep their all-zero
            // starting values.
            if(lifestyleSet){

                // food
                soyServing = Integer.parseInt(sharedPreferences.getString("soy", "0"));
                // Each value is read as a string and parsed; a stored string that is not numeric
                // would make parseInt throw NumberFormatException out of onCreate.
                citrusServing = Integer.parseInt(sharedPreferences.getString("citrus", "0"));
                proteinServing = Integer.parseInt(sharedPreferences.getString("protein", "0"));
                fiberServing = Integer.parseInt(sharedPreferences.getString("fiber", "0"));
                chocolateServing = Integer.parseInt(sharedPreferences.getString("chocolate", "0"));
                cheeseServing = Integer.parseInt(sharedPreferences.getString("cheese", "0"));
                sourCreamServing = Integer.parseInt(sharedPreferences.getString("sourcream", "0"));
                yogurtServing = Integer.parseInt(sharedPreferences.getString("yogurt", "0"));
                fruitServing = Integer.parseInt(sharedPreferences.getString("fruit", "0"));
                eggServing = Integer.parseInt(sharedPreferences.getString("egg", "0"));
                tofuServing = Integer.parseInt(sharedPreferences.getString("tofu", "0"));
                fishServing = Integer.parseInt(sharedPreferences.getString("fish", "0"));
                nutsServing = Integer.parseInt(sharedPreferences.getString("nuts", "0"));

                // set values
                foodValues[0] = soyServing;
                foodValues[1] = citrusServing;
                foodValues[2] = proteinServing;
                foodValues[3] = fiberServing;
                foodValues[4] = chocolateServing;
                foodValues[5] = cheeseServing;
                foodValues[6] = sourCreamServing;
                foodValues[7] = yogurtServing;
                foodValues[8] = fruitServing;
                foodValues[9] = eggServing;
                foodValues[10] = tofuServing;
                foodValues[11] = fishServing;
                foodValues[12] = nutsServing;

                // drink
                milkServing = Integer.parseInt(sharedPreferences.getString("milk", "0"));
                sodaServing = Integer.parseInt(sharedPreferences.getString("soda", "0"));
                teaServing = Integer.parseInt(sharedPreferences.getString("tea", "0"));
                coffeeServing = Integer.parseInt(sharedPreferences.getString("coffee", "0"));
                drinker = Integer.parseInt(sharedPreferences.getString("alcohol", "0"));

                // set values
                beverageValues[0] = milkServing;
                beverageValues[1] = sodaServing;
                beverageValues[2] = teaServing;
                beverageValues[3] = coffeeServing;
                beverageValues[4] = drinker;

                // lifestyle
                smoker = Integer.parseInt(sharedPreferences.getString("smoking", "0"));
                pregnant = Integer.parseInt(sharedPreferences.getString("pregnant", "0"));
                menopause = Integer.parseInt(sharedPreferences.getString("menopause", "0"));
                over70 = Integer.parseInt(sharedPreferences.getString("over70", "0"));

                // set values
                lifestyleValues[0] = smoker;
                lifestyleValues[1] = pregnant;
                lifestyleValues[2] = menopause;
                lifestyleValues[3] = over70;

            }
        }
    }

    /**
     * Sends only the stored email to the lookup endpoint. onDataReceived parses the reply and
     * hands it to setUserLifestyle on the main thread, and either callback removes the indicator
     * shown here.
     */
    private void getUserLifestyle(){

        ProgressIndicator.getInstance().displayProgressIndicator(inflater, parent);

        try {

            //JSONObject {"Email": <email>}
            JSONObject j = new JSONObject();
            j.put("Email", email);

            // make network call to get a user's lifestyle data
            networkGateway.postRequest(URL.getLifestyle, j);

        } catch(Exception e){
            e.toString();
        }

    }

    /**
     * Overwrites all three arrays with integers from the server object and rebuilds the table.
     * Only the lifestyleSet flag goes to preferences, not the individual answers, so a later
     * loadStoredAnswers still reads the last locally saved values. If a key is missing or not an
     * integer, getInt throws into the catch: entries copied before it stay overwritten, and the
     * old table stays on screen.
     */
    private void setUserLifestyle(JSONObject j){

        try{

            // On null, the table is set up again and GuidanceModalActivity is started, without
            // copying any values.
            if(j == null) {
                setupTable();

                startActivity(new Intent(getApplicationContext(), GuidanceModalActivity.class));

            }else{

                // get the shared preferences
                SharedPreferences.Editor editor = getSharedPreferences("user", MODE_PRIVATE).edit();
                editor.putBoolean("lifestyleSet", true);
                editor.commit();

                // set lifestyleSet
                lifestyleSet = true;

                // food
                foodValues[0] = j.getInt("Soy");
                foodValues[1] = j.getInt("Citrus");
                foodValues[2] = j.getInt("Protein");
                foodValues[3] = j.getInt("Fiber");
                foodValues[4] = j.getInt("Chocolate");
                foodValues[5] = j.getInt("Cheese");
                foodValues[6] = j.getInt("SourCream");
                foodValues[7] = j.getInt("Yogurt");
                foodValues[8] = j.getInt("Fruit");
                foodValues[9] = j.getInt("Egg");
                foodValues[10] = j.getInt("Tofu");
                foodValues[11] = j.getInt("Fish");
                foodValues[12] = j.getInt("Nuts");

                // drink
                beverageValues[0] = j.getInt("Milk");
                beverageValues[1] = j.getInt("Soda");
                beverageValues[2] = j.getInt("Tea");
                beverageValues[3] = j.getInt("Coffee");
                beverageValues[4] = j.getInt("Alcohol");

                // lifestyle
                lifestyleValues[0] = j.getInt("Tobacco");
                lifestyleValues[1] = j.getInt("Pregnant");
                lifestyleValues[2] = j.getInt("Menopause");
                lifestyleValues[3] = j.getInt("Over70");

                // Clearing first keeps the rows from doubling, because setupTable only appends.
                tableView.removeAllViews();

                // setup table
                setupTable();
            }

        }catch (Exception ex){
            ex.toString();
        }
    }


    @Override
    public synchronized void onDataReceived(Response response) {


        // remove progress dialog
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ProgressIndicator.getInstance().removeProgressIndicator(parent);
            }
        });


        // decide what to do based on the endpoint
        String endPoint = NetworkGateway.getEndPoint(response);

        if(response.code() == 200){

            if(endPoint.equals(URL.updateLifestyle)) {

                try {
                    // OkHttp lets a response body be read only once, so the body is read and
                    // parsed exactly here.
                    JSONObject j = new JSONObject(response.body().string());
                    // A missing "message" key throws into the catch, and the exception text then
                    // becomes the toast below.
                    final String result = j.getString("message");

                    // Only "success" and "failure" produce a reaction; any other message shows
                    // nothing and the screen stays open.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {

                            // check that the toast message indicates a success
                            if(result.equals("success")) {

                                // display a message
                                Toast.makeText(getApplicationContext(), "Your lifestyle information was successfully updated", Toast.LENGTH_LONG).show();

                                // Clearing the task makes TabActivity the only screen in the task,
                                // so the back button does not return to this questionnaire.
                                Intent i = new Intent(getApplicationContext(), TabActivity.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(i);

                            }else if(result.equals("failure")) {
                                Toast.makeText(getApplicationContext(), "There was an error updating your lifestyle information.", Toast.LENGTH_LONG).show();
                            }

                        }
                    });

                }catch (Exception e){
                    toastMessage = e.toString();
                }


            }else if(endPoint.equals(URL.getLifestyle)) {

                try {
                    // j is never reassigned, so the Runnable can capture it; setUserLifestyle then
                    // rebuilds the views on the main thread.
                    JSONObject j = new JSONObject(response.body().string());

                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {

                            // set the user's lifestyle
                            setUserLifestyle(j);
                        }
                    });
                }catch (Exception e){
                    toastMessage = e.toString();
                }
            }

        }else{

            try {
                JSONObject j = new JSONObject(response.body().string());
                toastMessage = j.getString("Message");
            } catch (Exception e) {
                // Used when the error body is absent, is not JSON, or has no "Message" key.
                toastMessage = response.message();
            }
        }


        // toastMessage is shared between threads and cleared as soon as its text is taken, so a
        // message set by a parse failure above is displayed once.
        if(!toastMessage.isEmpty()){

            // display a toast message
            final String msg = toastMessage;
            toastMessage = "";
            mainHandler.post(new Runnable() {
                @Override
                public void run() {

                    Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();

                }
            });
        }
    }

    @Override
    public void onCallFailed(Call call, Exception e) {


        // remove the indicator on the UI Thread
        mainHandler.post(new Runnable() {
            @Override
            public void run() {

                // remove progress indicator
                ProgressIndicator.getInstance().removeProgressIndicator(parent);

                toastMessage = ErrorHandlerHelper.FilterErrorMessage(e.toString());
                Toast.makeText(getApplicationContext(), toastMessage, Toast.LENGTH_LONG).show();
                toastMessage = "";
            }
        });
    }
}
