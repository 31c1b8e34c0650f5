/*
 * Builds a medication reminder form with spinners for the dosage unit, the condition and the
 * frequency. This activity is the one selection listener for all of them and tells them apart by
 * view id. Choosing a frequency shows or hides the daily, weekly and custom-date sections and
 * refills the second spinner with counts from 1 to 24 per day. Choosing a count there rebuilds
 * daily_timer_layout with that many read-only time fields. Each field opens a 12-hour time picker
 * and shows the chosen time as text. A separate button opens a date-range picker whose header text
 * is copied into a label.
 */
package com.dalretix.controllers;

import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;

import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener;
import com.dalretix.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Implementing OnItemSelectedListener lets one onItemSelected method serve all four spinners.
 */
public class ReminderInfoActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener {

    private LayoutInflater inflater;
    private ConstraintLayout parent;
    private EditText dosage;
    private Spinner dosage_measure_spinner,frequency_spinner,condition_spinner,frequency_extend_spinner;
    /**
     * Each spinner has its own backing list and adapter. The frequency-extend pair is replaced
     * every time a frequency is chosen.
     */
    ArrayAdapter<String> arrayAdapter_dosage_measure,arrayAdapter_frequency,arrayAdapter_condition,arrayAdapter_frequency_extend;
    ArrayList<String> arrayList_dosage_measure,arrayList_frequency,arrayList_condition,arrayList_frequency_extend;
    private LinearLayout weekly_timer_layout, daily_timer_layout;
    private Button cDatePickerBtn;
    private TextView datesSelectedText;
    private TextView reminderSubTitleTextView;
    private CalendarView custom_date_calendar;
    private LinearLayout custom_date_layout;
    private Date date = new Date();
    private ArrayList<Date> custom_dates;
    Calendar custom_cal = Calendar.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.parent = (ConstraintLayout) inflater.inflate(R.layout.activity_reminder_info, null);
        this.dosage = this.parent.findViewById(R.id.dosage);
        this.reminderSubTitleTextView = this.parent.findViewById(R.id.reminderSubTitle);
        // The later lookups use the activity's findViewById rather than parent's, which works only
        // after this call has installed parent as the content view.
        this.setContentView(parent);

        dosage_measure_spinner = findViewById(R.id.dosage_measure_spinner);
        // The listener is attached before the adapter. A Spinner normally reports its first
        // selection once it is laid out, so the initial "As Needed" frequency goes through
        // onItemSelected's default branch.
        dosage_measure_spinner.setOnItemSelectedListener(this);
        getDosageMeasureData();

        condition_spinner = findViewById(R.id.condition_spinner);
        condition_spinner.setOnItemSelectedListener(this);
        getConditionsData();

        frequency_spinner = findViewById(R.id.frequency_spinner);
        frequency_spinner.setOnItemSelectedListener(this);
        getFrequencyData();

        // onItemSelected changes the visibility of these layouts, so they must be assigned before
        // a frequency selection is handled.
        weekly_timer_layout = findViewById(R.id.weekly_timer_layout);

        frequency_extend_spinner = findViewById(R.id.frequency_extend_spinner);
        // This spinner gets no adapter until a frequency is selected.
        frequency_extend_spinner.setOnItemSelectedListener(this);

        daily_timer_layout = findViewById(R.id.daily_timer_layout);


        CheckBox sunday = findViewById(R.id.cb_sunday);
        CheckBox monday = findViewById(R.id.cb_monday);
        CheckBox tuesday = findViewById(R.id.cb_tuesday);
        CheckBox wednesday = findViewById(R.id.cb_wednesday);
        CheckBox thursday = findViewById(R.id.cb_thursday);
        CheckBox friday = findViewById(R.id.cb_friday);
        CheckBox saturday = findViewById(R.id.cb_saturday);


        sunday.setOnCheckedChangeListener((compoundButton, aBoolean) -> {

        });
        monday.setOnCheckedChangeListener((compoundButton, aBoolean) -> {

        });
        tuesday.setOnCheckedChangeListener((compoundButton, aBoolean) -> {

        });
        wednesday.setOnCheckedChangeListener((compoundButton, aBoolean) -> {

        });

        thursday.setOnCheckedChangeListener((compoundButton, aBoolean) -> {

        });


        friday.setOnCheckedChangeListener((compoundButton, aBoolean) -> {

        });


        saturday.setOnCheckedChangeListener((compoundButton, aBoolean) -> {

        });


        custom_date_layout = findViewById(R.id.custom_date_layout);

        cDatePickerBtn = findViewById(R.id.cDatePickerBtn);
        datesSelectedText = findViewById(R.id.datesSelectedText);


        // A UTC calendar set to the start of today's UTC date, as returned by
        // MaterialDatePicker.todayInUtcMilliseconds.
        Calendar calendarStart = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendarStart.clear();
        calendarStart.setTimeInMillis(MaterialDatePicker.todayInUtcMilliseconds());
        // roll changes only the month and wraps within the same year, clamping the day if it is
        // too large. Rolling by 1 and then by 11 therefore returns to the starting month; for
        // example, Jan 31 becomes Feb 28 and then Jan 28 in a non-leap year.
        calendarStart.roll(Calendar.MONTH, 1);


        long startYear = System.currentTimeMillis();
        calendarStart.roll(Calendar.MONTH, 11);
        long endYear = calendarStart.getTimeInMillis();


        // A range picker, whose selection is a Pair of UTC millisecond values.
        MaterialDatePicker.Builder<Pair<Long, Long>> builder = MaterialDatePicker.Builder.dateRangePicker();
        builder.setTitleText("Select a date range");
        MaterialDatePicker materialDatePicker = builder.build();
        cDatePickerBtn.setOnClickListener(view -> materialDatePicker.show(getSupportFragmentManager(), "DATE PICKER"));
        materialDatePicker.addOnPositiveButtonClickListener(new MaterialPickerOnPositiveButtonClickListener() {
            @Override
            public void onPositiveButtonClick(Object selection) {
                // The header text already shows the chosen range formatted for display, so the
                // label copies it instead of formatting the raw selection.
                datesSelectedText.setText(materialDatePicker.getHeaderText());
            }
        });
    }




    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {


        // Branches on the id of the spinner that fired, because one listener serves all four.
        if(adapterView.getId() == R.id.dosage_measure_spinner) {
            String item = adapterView.getItemAtPosition(i).toString();

        }else if (adapterView.getId() == R.id.condition_spinner){
            String item = adapterView.getItemAtPosition(i).toString();

        }
        else if (adapterView.getId() == R.id.frequency_spinner){



            String item = adapterView.getItemAtPosition(i).toString();
            arrayList_frequency_extend = new ArrayList<>();

            // The count list is the same 1 to 24 per-day list whichever frequency is chosen.
            arrayList_frequency_extend = getTimesPerDay();

            // These case labels must match the strings added in getFrequencyData exactly; any
            // other text, including "As Needed", falls to the default branch.
            switch (item)
            {
                case "Times Per Day" : {
                    daily_timer_layout.setVisibility(View.VISIBLE);
                    weekly_timer_layout.setVisibility(View.GONE);
                    custom_date_layout.setVisibility(View.GONE);
                    frequency_extend_spinner.setVisibility(View.VISIBLE);

                    break;
                }
                case "Times Per Week" : {
                    frequency_extend_spinner.setVisibility(View.VISIBLE);

                    daily_timer_layout.setVisibility(View.VISIBLE);
                    weekly_timer_layout.setVisibility(View.VISIBLE);
                    custom_date_layout.setVisibility(View.GONE);

                    break;
                }
                case "Custom" : {
                    daily_timer_layout.setVisibility(View.VISIBLE);
                    weekly_timer_layout.setVisibility(View.GONE);
                    custom_date_layout.setVisibility(View.VISIBLE);

                    frequency_extend_spinner.setVisibility(View.VISIBLE);
                    break;
                }
                default : {
                    // "As Needed" and anything else hide all timer controls
                    daily_timer_layout.setVisibility(View.GONE);
                    weekly_timer_layout.setVisibility(View.GONE);
                    custom_date_layout.setVisibility(View.GONE);
                    frequency_extend_spinner.setVisibility(View.GONE);
                }
            }

            // Setting a new adapter moves the selection back to its first entry, "1 x Daily".
            arrayAdapter_frequency_extend = new ArrayAdapter<String>(getApplicationContext(), android.R.layout.simple_spinner_item, arrayList_frequency_extend);
            arrayAdapter_frequency_extend.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            frequency_extend_spinner.setAdapter(arrayAdapter_frequency_extend);

        }

        else if (adapterView.getId() == R.id.frequency_extend_spinner){



            // Takes the leading number from the entry. For example, "3 x Daily" splits into "3"
            // and "Daily", giving count 3.
            String item = adapterView.getItemAtPosition(i).toString();
            String[] item_array = item.split(" x ");
            int count = Integer.parseInt(item_array[0]);
            // A ScrollView holds a single child, so the time fields go into one vertical
            // LinearLayout placed inside it.
            ScrollView scrollView = new ScrollView(this);
            scrollView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
            LinearLayout linearLayout = new LinearLayout(this);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            linearLayout.setLayoutParams(layoutParams);
            scrollView.addView(linearLayout);

                // one time field per dose
                for (int j=0; j<count; j++) {
                    EditText et = new EditText(this);
                    // setCompoundDrawables uses the drawable's current bounds, so the alarm icon
                    // is sized to 60 by 60 pixels here before it is attached.
                    Drawable image = ContextCompat.getDrawable(getApplication(), R.drawable.alarm);
                    image.setBounds(0, 0, 60, 60);

                    et.setCompoundDrawables(image, null, null, null);
                    // TYPE_NULL keeps the soft keyboard from opening, so the time can only be set
                    // through the picker.
                    et.setInputType(InputType.TYPE_NULL);


                    et.setOnClickListener(v -> {
                        // The picker opens at the current time; the final false selects 12-hour
                        // mode.
                        Calendar cal = Calendar.getInstance();
                        int hour = cal.get(Calendar.HOUR_OF_DAY);
                        int minute = cal.get(Calendar.MINUTE);
                        TimePickerDialog timePickerDialog = new TimePickerDialog(ReminderInfoActivity.this, android.R.style.Theme_Holo_Light_Dialog_MinWidth,
                                (timePicker, selectedHour, selectedMinute) -> {
                                    String am_pm = "AM";
                                    if(selectedHour >= 12){
                                        am_pm = "PM";
                                    }
                                    // Converts the 24-hour result to 12-hour text. For example,
                                    // 0:05 gives "12:05 AM", 12:00 gives "12:00 PM", and 13:30
                                    // gives "1:30 PM".
                                    et.setText(""+((selectedHour>12) ? ((selectedHour-12)) : (selectedHour == 0 ? 12 : selectedHour)) + ":" + ((selectedMinute<10) ? "0" + selectedMinute : selectedMinute) + " " + am_pm);

                                }, hour, minute, false);

                        timePickerDialog.show();
                    });


                    linearLayout.addView(et);
                }
                // Clearing first means a new count replaces the earlier fields instead of adding
                // to them; any times already entered are lost.
                daily_timer_layout.removeAllViews();

                if (daily_timer_layout != null)
                    daily_timer_layout.addView(scrollView);

        }

    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }



    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }



    /**
     * The units are fixed in code and appear in the spinner in the order added.
     */
    void getDosageMeasureData(){
        arrayList_dosage_measure = new ArrayList<>();
        arrayList_dosage_measure.add("g");
        arrayList_dosage_measure.add("IU");
        arrayList_dosage_measure.add("mcg");
        arrayList_dosage_measure.add("mcg/hr");
        arrayList_dosage_measure.add("mcg/ml");
        arrayList_dosage_measure.add("mEq");
        arrayList_dosage_measure.add("mg");
        arrayList_dosage_measure.add("mg/cm2");
        arrayList_dosage_measure.add("mg/g");
        arrayAdapter_dosage_measure = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, arrayList_dosage_measure);
        arrayAdapter_dosage_measure.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        dosage_measure_spinner.setAdapter(arrayAdapter_dosage_measure);

    }

    /**
     * The condition list is fixed in code; this adapter uses the application context, while the
     * units adapter uses the activity.
     */
    void getConditionsData(){
        arrayList_condition = new ArrayList<>();
        arrayList_condition.add("lactose");
        arrayList_condition.add("latex");
        arrayList_condition.add("red eye");
        arrayList_condition.add("Beef containing products");
        arrayList_condition.add("birch");
        arrayList_condition.add("oak");
        arrayList_condition.add("pineapple");
        arrayList_condition.add("latex natural rubber");
        arrayAdapter_condition = new ArrayAdapter<String>(getApplicationContext(), android.R.layout.simple_spinner_item, arrayList_condition);
        arrayAdapter_condition.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        condition_spinner.setAdapter(arrayAdapter_condition);

    }

    /**
     * The order here is the spinner order, so "As Needed" is the initial selection.
     */
    void getFrequencyData(){
        arrayList_frequency = new ArrayList<>();
        arrayList_frequency.add("As Needed");
        arrayList_frequency.add("Times Per Day");
        arrayList_frequency.add("Times Per Week");
        arrayList_frequency.add("Custom");
        arrayAdapter_frequency = new ArrayAdapter<String>(getApplicationContext(), android.R.layout.simple_spinner_item, arrayList_frequency);
        arrayAdapter_frequency.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        frequency_spinner.setAdapter(arrayAdapter_frequency);

    }




       /**
        * Returns 24 entries, from "1 x Daily" to "24 x Daily". The frequency-extend branch reads
        * the number before " x ", so the entries must keep that format.
        */
       private ArrayList<String> getTimesPerDay(){
           ArrayList<String> list = new ArrayList<>();
            list.add("1 x Daily");
            list.add("2 x Daily");
            list.add("3 x Daily");
            list.add("4 x Daily");
            list.add("5 x Daily");
            list.add("6 x Daily");
           list.add("7 x Daily");
           list.add("8 x Daily");
           list.add("9 x Daily");
           list.add("10 x Daily");
           list.add("11 x Daily");
           list.add("12 x Daily");
           list.add("13 x Daily");
           list.add("14 x Daily");
           list.add("15 x Daily");
           list.add("16 x Daily");
           list.add("17 x Daily");
           list.add("18 x Daily");
           list.add("19 x Daily");
           list.add("20 x Daily");
           list.add("21 x Daily");
           list.add("22 x Daily");
           list.add("23 x Daily");
           list.add("24 x Daily");
            return list;
    }


}
