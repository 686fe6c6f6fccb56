/*
 * Records one client activity: a header of date, start time, duration, party, contact, mode,
 * purpose and agenda, plus a variable list of product or style rows whose visible fields depend on
 * the chosen purpose code and on whether the commodity is "Fabric". Submitting runs validate(),
 * which also rebuilds the parallel arr_* lists from the on-screen rows. CreateMM() then joins
 * those lists into comma-separated query values and builds a GET URL, which the CreateMM AsyncTask
 * sends. When the EditActivity argument is "1", "2" or "3", the getActivityforEditing task first
 * fetches a stored activity, fills the same arr_* lists and header fields, and rebuilds the rows
 * from them. onAttach separately shows or hides navigation-drawer items from a comma-delimited
 * rights string.
 */
package com.obrora.sudarshana.activitymanager;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.github.angads25.toggle.LabeledSwitch;
import com.github.angads25.toggle.interfaces.OnToggledListener;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.weiwangcn.betterspinner.library.material.MaterialBetterSpinner;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most state is held in package-private fields shared by the view listeners and the two AsyncTask
 * inner classes. The tasks write these fields in doInBackground and read them in onPostExecute, so
 * a field's value depends on which task ran last.
 */
public class RecordActivityold extends Fragment {
    CheckBox chkHanger, chkGarment;
    CheckBox chkTechLabel;
    RelativeLayout btnCreate, btnCancel;
    EditText dtpDate, dtpFTime;
    AutoCompleteTextView txtParty, txtScannedProduct;
    EditText txtNewParty,txtCity, txtCP, txtCN,txtAgenda;
    EditText txtDeliveryAt,txtEmail;
    TextInputLayout inputLayoutDate, inputLayoutFromTime;
    TextInputLayout inputlayoutDuration;
    TextInputLayout inputLayoutParty, inputLayoutNewParty,inputLayoutCity, inputLayoutCP, inputLayoutCN, inputLayoutAgenda;
    TextInputLayout inputlayoutDeliveryAt,inputlayoutEmail,inputlayoutTL;
    TextInputLayout inputlayoutNFD;
    EditText txtDuration, txtNFD;
    LabeledSwitch lseNew;
    ImageButton imgAddStyle,imgPhoneBook;
    MaterialBetterSpinner sprChannel,sprMode, sprGrade, sprPurpose;
    ArrayAdapter<String> adapter;
    /**
     * ErrMsg carries the text shown to the user after a request, and msg carries the server's
     * "err" value, where "0" marks a successful create. url is scratch space reused by both the
     * create and the edit URL builders.
     */
    String User, DeviceID, EditActivity, IsoDocNo, ProceedStyle,ErrMsg, msg,url;
    /**
     * Holds the fully built create URL; CreateMM() sets it before starting the task, and the
     * task's onPreExecute and doInBackground read it, so it must be set first.
     */
    String mmurl;
    /**
     * Base URLs built in onCreateView from PHPPage. getActivityforEditing.onPreExecute extends the
     * editurl field itself by appending the device id and query parameters, rather than working on
     * a local copy.
     */
    private String createurl, editurl;
    private SimpleDateFormat dateFormatter;
    /**
     * Upper bound on the number of rows the add button allows. CreateMM.onPostExecute also
     * compares the row count against it to decide whether to offer another entry with the same
     * terms.
     */
    int MaxStyleEntries;
    /**
     * Header values of a fetched activity, written by getActivityforEditing on its background
     * thread and copied into the form in its onPostExecute. strmdate stays null until a fetch has
     * filled it, which the date picker checks.
     */
    String stragenda, strmdate, strftime, strduration, strparty, strcity, strcp, strcn, strda, stremail, strgrade, strnew, strpur, strmode, strtl, strnfd, strcha;
    /**
     * SelID is "0" when an existing party is chosen from the list and "1" when a new party name is
     * typed; it selects which field, and whether a channel code, goes into the request. isTask is
     * "1" only in mode "3".
     */
    String SelID, Commodity, isTask, PHPPage,blockCharacters;
    /**
     * Request code for the contact picker. It shares the value 50 with the permission request, but
     * the two results arrive through different callbacks, so they do not collide.
     */
    private final int PICK_CONTACT = 50;
    /**
     * Set just before each startActivityForResult call so onActivityResult knows which screen
     * returned: "CON" for the contact picker and "SCAN" for the barcode reader.
     */
    String strAction = "";
    private String PICK_SCAN = "0";
    /**
     * Request code checked in onActivityResult to recognise the barcode reader's result.
     */
    private static final int BARCODE_READER_ACTIVITY_REQUEST = 1208;
    /**
     * One progress dialog shared by both AsyncTasks. ClearAll, onDestroy and the tasks'
     * onPostExecute dismiss it.
     */
    ProgressDialog prgMDialog;
    /**
     * newDate is today's date captured in onCreateView and reused to reset the date field. minDate
     * is rebuilt from the fetched activity date each time the picker opens in proceed mode.
     */
    Calendar newDate, minDate;
    JSONArray MMH = null;
    JSONArray MMD = null;
    /**
     * Initialised to now when the fragment object is created. onCreateView moves it back six days,
     * which gives the date picker's lower bound outside proceed mode: today plus the six previous
     * days.
     */
    final Calendar mminDate = Calendar.getInstance();
    JSONArray SOMsg = null;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Dismisses the shared progress dialog so it does not stay attached to the activity window
     * after the fragment is gone.
     */
    @Override
    public void onDestroy() {
        Log.d("Destroy ","Record Activity");
        prgMDialog.dismiss();
        super.onDestroy();
    }

    /**
     * Builds the whole form: reads the fragment arguments and global lookup lists, binds every
     * view, wires the pickers, spinners and buttons, and in edit modes starts the fetch that
     * pre-fills the form. The arguments "EditActivity" and "IsoDocNo" must be supplied, since
     * EditActivity is compared with equals() directly.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_meeting, container, false);
        // Forces portrait for the hosting activity while this form is shown.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        EditActivity = getArguments().getString("EditActivity");
        IsoDocNo = getArguments().getString("IsoDocNo");
        // Mode "2" carries a "Style" argument. A non-empty ProceedStyle later restricts the
        // purpose list to codes 01960 and 01963 and hides the add-row button; every other mode
        // uses an empty string, so the same checks see "no style".
        if (EditActivity.equals("2")) {
            ProceedStyle = getArguments().getString("Style");
        } else {
            ProceedStyle = "";
        }
        // Mode "3" marks the record as a task, and isTask travels unencoded as "&task=" in both
        // the create and the fetch URL.
        if (EditActivity.equals("3")) {
            isTask = "1";
        } else {
            isTask = "0";
        }

        // All lookup lists come from the application-wide Globals object. Several are used as
        // index-aligned pairs (arrPurpose/arrPurposeCode, arreChannel/arreChannelCode,
        // arrParty/arrCity, arrStyle/arrPID): the code finds a text's index in one list and reads
        // the other list at that same index, so each pair must have matching length and order.
        Globals globalVariable = (Globals) getActivity().getApplicationContext();
        DeviceID = globalVariable.getDeviceID();
        User = globalVariable.getUserName();
        arreChannel = globalVariable.getarrChannel();
        arreChannelCode = globalVariable.getarrChannelCode();
        arrParty = globalVariable.getarrParty();
        arrMode = globalVariable.getarrMode();
        arrPurpose = globalVariable.getarrPurpose();
        arrPurposeCode = globalVariable.getarrPurposeCode();
        arrSampleType = globalVariable.getarrSampleType();
        arrStyle = globalVariable.getarrStyle();
        arrPID = globalVariable.getarrPID();
        arrCity = globalVariable.getarrCity();
        Commodity = globalVariable.getCommodity();
        MaxStyleEntries = globalVariable.getMaxStyleEntries();
        PHPPage = globalVariable.getPHPPage();
        blockCharacters = globalVariable.getBlockCharacters();
        // Both endpoints share one host and the PHP page from Globals. The create flag URL gets
        // its parameters in CreateMM(), and the edit URL ends with "deviceid=" so the device id
        // can be appended directly.
        createurl = "https://activity-server.example/ActivityManager/" + PHPPage + "?flag=CreateMM";
        editurl = "https://activity-server.example/ActivityManager/" + PHPPage + "?flag=getActivityforIsoDocNo&deviceid=";

        Log.d("MaxStyleEntries : ",String.valueOf(MaxStyleEntries));
        // Not cancelable, so the user cannot dismiss the dialog and edit the form while a request
        // is in flight.
        prgMDialog = new ProgressDialog(getActivity());
        prgMDialog.setCancelable(false);

        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("  Record Activity");
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setIcon(R.drawable.ic_meeting);
        inputLayoutDate = (TextInputLayout) view.findViewById(R.id.input_layout_Date);
        inputLayoutFromTime = (TextInputLayout) view.findViewById(R.id.input_layout_FromTime);
        inputlayoutDuration = (TextInputLayout) view.findViewById(R.id.input_layout_duration);
        inputLayoutParty = (TextInputLayout) view.findViewById(R.id.input_layout_Party);
        inputLayoutNewParty = (TextInputLayout) view.findViewById(R.id.input_layout_NewParty);
        inputLayoutCity = (TextInputLayout) view.findViewById(R.id.input_layout_City);
        inputLayoutCP = (TextInputLayout) view.findViewById(R.id.input_layout_CP);
        inputLayoutCN = (TextInputLayout) view.findViewById(R.id.input_layout_CN);
        inputLayoutAgenda = (TextInputLayout) view.findViewById(R.id.input_layout_Agenda);
        inputlayoutNFD = (TextInputLayout) view.findViewById(R.id.input_layout_NFD);
        // NFD, delivery-at, email and tech-label inputs start hidden. UpdateParamswrtPurpose*
        // shows them again according to the selected purpose code.
        inputlayoutNFD.setVisibility(View.GONE);
        inputlayoutDeliveryAt = (TextInputLayout) view.findViewById(R.id.input_layout_DeliveryAt);
        inputlayoutTL = (TextInputLayout) view.findViewById(R.id.input_layout_tlabel);
        inputlayoutEmail = (TextInputLayout) view.findViewById(R.id.input_layout_Email);
        inputlayoutDeliveryAt.setVisibility(View.GONE);
        inputlayoutEmail.setVisibility(View.GONE);
        inputlayoutTL.setVisibility(View.GONE);

        // Starts in existing-party mode, which matches the toggle's initial off state and the
        // invisible channel spinner set below.
        SelID = "0";
        try{
        lseNew = (LabeledSwitch) view.findViewById(R.id.lseNew);
        // Switching the toggle swaps the existing-party autocomplete for the free-text new-party
        // field and shows the channel spinner only for a new party. sprChannel is assigned a few
        // lines later, but the listener reads it only when toggled, after onCreateView has
        // finished.
        lseNew.setOnToggledListener(new OnToggledListener() {
            @Override
            public void onSwitched(LabeledSwitch toggle, boolean isOn) {
                if (isOn) {
                    SelID = "1";
                    inputLayoutNewParty.setVisibility(View.VISIBLE);
                    inputLayoutParty.setVisibility(View.GONE);
                    sprChannel.setVisibility(View.VISIBLE);
                } else {
                    SelID = "0";
                    inputLayoutParty.setVisibility(View.VISIBLE);
                    inputLayoutNewParty.setVisibility(View.GONE);
                    // INVISIBLE rather than GONE keeps the spinner's space in the layout, so the
                    // form does not shift when the toggle flips.
                    sprChannel.setVisibility(View.INVISIBLE);
                }
            }
        });
        }catch(Exception e){

            Log.d("Error : ",e.getMessage());
        }

        sprChannel = (MaterialBetterSpinner) view.findViewById(R.id.spreChannel);

        // Channel list adapter with every entry enabled. The field adapter is reassigned to the
        // purpose adapter further down, but the spinner keeps this instance.
        adapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_dropdown_item_1line, arreChannel) {
            @Override
            public boolean isEnabled(int position){
                    return true;
            }
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View mView = super.getDropDownView(position, convertView, parent);
                TextView mTextView = (TextView) mView;
                return mView;
            }
        };
        sprChannel.setAdapter(adapter);
        sprChannel.setVisibility(View.INVISIBLE);
        txtParty = (AutoCompleteTextView) view.findViewById(R.id.txtParty);
        // This local adapter shadows the field of the same name and serves only the party
        // autocomplete. A threshold of 1 shows suggestions after one typed character.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, arrParty);
        txtParty.setAdapter(adapter);
        txtParty.setThreshold(1);
        txtParty.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View viewClicked, int position, long id) {
                String itemValue = (String) arg0.getItemAtPosition(position);
                txtParty.setText(itemValue);
                // Fills the city from the index of the chosen party name in arrParty. For example,
                // picking the third name fills the city from arrCity index 2, which is why the two
                // lists must stay aligned.
                txtCity.setText(arrCity.get(arrParty.indexOf(itemValue)));
            }
        });
        txtNewParty = (EditText) view.findViewById(R.id.txtNewParty);
        inputLayoutNewParty.setVisibility(View.GONE);
        txtCity = (EditText) view.findViewById(R.id.txtCity);
        txtCP= (EditText) view.findViewById(R.id.txtCP);
        txtCN = (EditText) view.findViewById(R.id.txtCN);
        txtDeliveryAt = (EditText) view.findViewById(R.id.txtDeliveryAt);
        txtEmail = (EditText) view.findViewById(R.id.txtEmail);
        chkTechLabel = (CheckBox) view.findViewById(R.id.chkTechLabel);
        // Asks for contacts and camera access each time the view is built; the result is handled
        // in onRequestPermissionsResult under request code 50.
        EnableRuntimePermission();
        imgPhoneBook = (ImageButton) view.findViewById(R.id.imgPhoneBook);

        imgPhoneBook.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Marks the next activity result as a contact pick, so onActivityResult takes the
                // contact branch.
                strAction = "CON";
                Intent ContactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);

                startActivityForResult(ContactPickerIntent, PICK_CONTACT);

            }
        });

        txtAgenda = (EditText) view.findViewById(R.id.txtAgenda);

        saveFlag = 1;
        // Date text uses the pattern dd-MM-yyyy. The picker's minimum-date code parses strmdate by
        // fixed character positions on the assumption that the server returns the same layout.
        dateFormatter = new SimpleDateFormat("dd-MM-yyyy", Locale.US);

        linearLayoutForm = (LinearLayout) view.findViewById(R.id.product_layout);
        dtpDate = (EditText) view.findViewById(R.id.dtpDate);
        // TYPE_NULL keeps the soft keyboard away, so the date can only change through the picker
        // dialog opened by the touch listener.
        dtpDate.setInputType(InputType.TYPE_NULL);
        final Calendar c = Calendar.getInstance();

        Log.d("Time", "1");
        // Six days back from now, so outside proceed mode the picker offers seven selectable days
        // ending today.
        mminDate.add(Calendar.DATE, -6);
        int mYear = c.get(Calendar.YEAR);
        int mMonth = c.get(Calendar.MONTH);
        int mDay = c.get(Calendar.DAY_OF_MONTH);
        Log.d("Current Month", String.valueOf(mMonth));
        // Today's date, kept in a field so ClearAll and the edit-mode reset can put the date field
        // back to it.
        newDate = Calendar.getInstance();
        newDate.set(mYear, mMonth, mDay);
        Log.d("Time", "2");
        dtpDate.setText(dateFormatter.format(newDate.getTime()));

        // Opens the picker on finger-up only. Returning true consumes every touch event, so the
        // field never takes focus or moves its cursor from touches.
        dtpDate.setOnTouchListener(new View.OnTouchListener() {
            @Override

            public boolean onTouch(View v, MotionEvent event) {
                if (MotionEvent.ACTION_UP == event.getAction()) {
                    Calendar c = Calendar.getInstance();

                    int mYear = c.get(Calendar.YEAR);
                    int mMonth = c.get(Calendar.MONTH);
                    int mDay = c.get(Calendar.DAY_OF_MONTH);

                    // The picker always opens on today's date, not on the date currently shown in
                    // the field.
                    DatePickerDialog mDatePicker = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker datePicker, int selectedYear, int selectedMonth, int selectedDay) {
                            // A local Calendar that shadows the newDate field, so picking a date
                            // leaves the field at today for later resets.
                            Calendar newDate = Calendar.getInstance();
                            newDate.set(selectedYear, selectedMonth, selectedDay);
                            dtpDate.setText(dateFormatter.format(newDate.getTime()));
                        }
                    }, mYear, mMonth, mDay);

                    mDatePicker.setTitle("Select date");

                    // Dates after now are disabled in every mode.
                    mDatePicker.getDatePicker().setMaxDate(System.currentTimeMillis());
                    // In proceed mode, once a fetch has filled strmdate, the earliest selectable
                    // date is the stored activity's date. The string is read as day from
                    // characters 0–1, month from 3–4 less one (Calendar months start at zero), and
                    // year from 6–9. Before the fetch completes strmdate is null, so the six-day
                    // window applies instead.
                    if (EditActivity.equals("2") && strmdate != null) {
                        int sdate = Integer.valueOf(strmdate.substring(0, 2));
                        int smonth = Integer.valueOf(strmdate.substring(3, 5)) - 1;
                        int syear = Integer.valueOf(strmdate.substring(6, 10));
                        minDate = Calendar.getInstance();
                        minDate.set(syear, smonth, sdate);

                        mDatePicker.getDatePicker().setMinDate(minDate.getTimeInMillis());

                    } else {
                        mDatePicker.getDatePicker().setMinDate(mminDate.getTimeInMillis());

                    }

                    mDatePicker.show();
                }

                return true;
            }

        });
        Log.d("Log : ", "2");
        dtpFTime = (EditText) view.findViewById(R.id.dtpFTime);
        dtpFTime.setInputType(InputType.TYPE_NULL);

        // Same consume-all touch handling as the date field. The time picker opens on the current
        // hour and minute in 12-hour display mode.
        dtpFTime.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (MotionEvent.ACTION_UP == event.getAction()) {
                    Calendar mCurrentTime = Calendar.getInstance();
                    int hour = mCurrentTime.get(Calendar.HOUR_OF_DAY);
                    int minute = mCurrentTime.get(Calendar.MINUTE);
                    TimePickerDialog mTimePicker = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                            // Converts the picker's 24-hour value to 12-hour text: hour 0 becomes
                            // 12AM, 12 stays 12PM, 15 becomes 3PM, and 9 stays 9AM. Minutes are
                            // written without padding and with no space before the suffix, so 9:05
                            // in the morning is stored as "9:5AM".
                            String tt;
                            if (selectedHour == 0) {
                                selectedHour += 12;
                                tt = "AM";
                            } else if (selectedHour == 12) {
                                tt = "PM";
                            } else if (selectedHour > 12) {
                                selectedHour -= 12;
                                tt = "PM";
                            } else {
                                tt = "AM";
                            }

                            dtpFTime.setText(String.valueOf(selectedHour) + ":" + String.valueOf(selectedMinute) + tt);
                        }
                    }, hour, minute, false);

                    mTimePicker.show();
                }
                return true;
            }

        });
        Log.d("Log : ", "3");
        txtDuration = (EditText) view.findViewById(R.id.txtDuration);
        txtNFD = (EditText) view.findViewById(R.id.txtNFD);

        sprMode = (MaterialBetterSpinner) view.findViewById(R.id.sprMode);
        ArrayAdapter<String> adapterMode = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, arrMode);
        sprMode.setAdapter(adapterMode);

        // Fixed grade choices. The spinner stays hidden until UpdateParamswrtPurposeFabric sees
        // purpose 01963, and grade is required and sent only for that purpose on Fabric.
        String[] grades = {"FIRST", "DOWN"};
        sprGrade = (MaterialBetterSpinner) view.findViewById(R.id.sprGrade);
        ArrayAdapter<String> adapterGrade = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line, grades);
        sprGrade.setAdapter(adapterGrade);
        sprGrade.setVisibility(View.GONE);

        Log.d("Log : ", "After Grade");
        sprPurpose = (MaterialBetterSpinner) view.findViewById(R.id.sprPurpose);

        // The purpose adapter, stored in the shared adapter field. In proceed mode (mode "2" with
        // a non-empty style) only codes 01963 and 01960 can be picked, and the rest are greyed.
        // isEnabled and getDropDownView apply the same rule so every grey entry is also a disabled
        // one, and validate() enforces it again on submit.
        this.adapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_dropdown_item_1line, arrPurpose) {
            @Override
            public boolean isEnabled(int position){


                // position indexes arrPurposeCode directly, which relies on the adapter holding
                // arrPurpose in the same order as the code list.
                if((EditActivity.equals("2") && !ProceedStyle.equals(""))) {
                    Log.d("Purpose Code",arrPurposeCode.get(position).toString());
                    if (arrPurposeCode.get(position).equals("01963") ||arrPurposeCode.get(position).equals("01960") ) {
                        Log.d("Purpose True",arrPurpose.get(position).toString());
                        return true;
                    }else{
                         Log.d("Purpose Code False",arrPurpose.get(position).toString());
                        return false;
                    }
                }else{
                    return true;
                }

            }
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {

                View mView = super.getDropDownView(position, convertView, parent);
                TextView mTextView = (TextView) mView;
                if((EditActivity.equals("2") && !ProceedStyle.equals(""))) {
                    if (arrPurposeCode.get(position).equals("01963") ||arrPurposeCode.get(position).equals("01960") )
                    {
                        mTextView.setTextColor(Color.BLACK);
                    }else{
                        mTextView.setTextColor(Color.GRAY);
                    }
                }else{
                    mTextView.setTextColor(Color.BLACK);
                }
                return mView;
            }
        };
        sprPurpose.setAdapter(this.adapter);

        // Every change to the purpose text, whether picked by the user or set by the edit fetch,
        // re-lays out the rows for that purpose. The Fabric and non-Fabric variants use different
        // row layouts and field ids.
        sprPurpose.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if (Commodity.equals("Fabric")) {
                    UpdateParamswrtPurposeFabric();
                } else {
                    UpdateParamswrtPurpose();
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

        // Mode "1" fetches a stored activity to edit. Modes "2" and "3" fetch one as a template
        // and lock the party, new-party toggle and city so those fields keep the fetched values.
        if (EditActivity.equals("1")) {
            new getActivityforEditing().execute();
        }

        if (EditActivity.equals("2") || EditActivity.equals("3")) {
            new getActivityforEditing().execute();
            txtParty.setEnabled(false);
            txtNewParty.setEnabled(false);
            lseNew.setEnabled(false);
            txtCity.setEnabled(false);
        }

        Log.d("Log : ", "Bedore Create button");
        btnCreate = (RelativeLayout) view.findViewById(R.id.btnCreate);

        // Gives press feedback by switching the background colour on down and up. On release it
        // hides the keyboard and builds the request only when validate() passes, so a failed check
        // just leaves the error on the offending field.
        btnCreate.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        btnCreate.setBackgroundColor(getResources().getColor(R.color.colorAccent));

                        break;
                    case MotionEvent.ACTION_UP:
                        btnCreate.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                        HideKeyBoard();
                        if (validate()) {
                            Log.d("Before CreateMM :","test");
                            CreateMM();


                        }

                        break;

                }

                return true;
            }

        });
        Log.d("Log : ", "Before Cancel button");
        btnCancel = (RelativeLayout) view.findViewById(R.id.btnCancel);

        // Confirms before leaving. Mode "1" returns to the activity list fragment, modes "2" and
        // "3" return to Home, and any other mode stays on the form and clears it.
        btnCancel.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        btnCancel.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                        break;

                    case MotionEvent.ACTION_UP:
                        btnCancel.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                        HideKeyBoard();
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(getActivity().getTitle());
                        builder.setIcon(R.mipmap.ic_launcher);
                        builder.setMessage("Sure to Cancel?");
                        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (EditActivity.equals("1")) {
                                    ViewActivity fragment = new ViewActivity();
                                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                                    fragmentManager.beginTransaction().replace(R.id.flContent, fragment).commit();
                                } else if (EditActivity.equals("2") || EditActivity.equals("3")) {
                                    Home fragment = new Home();
                                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                                    fragmentManager.beginTransaction().replace(R.id.flContent, fragment).commit();
                                }
                                else{
                                    ClearAll();
                                }
                            }
                        });

                        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                        AlertDialog alert = builder.create();
                        alert.show();

                        break;
                }

                return true;
            }

        });



        // Hidden until a purpose is chosen, since the update methods show it. Before a row is
        // added, the current rows are validated; this also rebuilds the arr_* lists, so an invalid
        // row blocks adding another.
        imgAddStyle = (ImageButton) view.findViewById(R.id.imgAddStyle);
        imgAddStyle.setVisibility(View.GONE);
        imgAddStyle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                HideKeyBoard();

                // With MaxStyleEntries at 5 and five rows on screen, the count check fires and
                // only the toast is shown.
                if (addProduct_count >= MaxStyleEntries) {
                    Toast.makeText(getActivity(), "Max-Limit(" + String.valueOf(MaxStyleEntries) + ") Reached", Toast.LENGTH_LONG).show();
                } else {
                    Log.d("imgAddStyle", Commodity);
                    if (Commodity.equals("Fabric")) {
                        if (CheckFillArrayValuesFabric()) {
                            addNewProduct();
                        }

                    } else {
                        if (CheckFillArrayValues()) {
                            addNewProduct();
                        }
                    }
                }

            }
        });
        Log.d("Log : ", "10");
        return view;
    }

    /**
     * Number of rows currently in linearLayoutForm. addNewProduct increments it, each row's remove
     * button decrements it, and deleteProducts and ClearAll reset it to zero.
     */
    Integer addProduct_count = 0;
    private LinearLayout linearLayoutForm;
    /**
     * Nine parallel lists in which index i describes one row: product or style, product id, sample
     * type, quantity, rate, delivery days, remarks, hanger flag and garment flag. The check
     * methods and the edit fetch append to all nine together, and CreateMM() walks arr_prod's size
     * while reading the others at the same index.
     */
    ArrayList<String> arr_prod = new ArrayList<String>();
    ArrayList<String> arr_pid = new ArrayList<String>();
    ArrayList<String> arr_stype = new ArrayList<String>();
    ArrayList<String> arr_qty = new ArrayList<String>();
    ArrayList<String> arr_rate = new ArrayList<String>();
    ArrayList<String> arr_edd = new ArrayList<String>();
    ArrayList<String> arr_rem = new ArrayList<String>();
    ArrayList<String> arr_hanger = new ArrayList<String>();
    ArrayList<String> arr_garments = new ArrayList<String>();

    /**
     * Placeholder empty lists; onCreateView replaces each with the list held by Globals.
     */
    private ArrayList<String> arrMode = new ArrayList<String>();
    private ArrayList<String> arrPurpose = new ArrayList<String>();
    private ArrayList<String> arrPurposeCode = new ArrayList<String>();
    private ArrayList<String> arrSampleType = new ArrayList<String>();
    private ArrayList<String> arrStyle = new ArrayList<String>();
    private ArrayList<String> arrPID = new ArrayList<String>();
    private ArrayList<String> arrParty = new ArrayList<String>();
    private ArrayList<String> arrCity = new ArrayList<String>();
    private ArrayList<String> arreChannel = new ArrayList<String>();
    private ArrayList<String> arreChannelCode = new ArrayList<String>();

    Integer saveFlag;

    /**
     * Runtime permission prompts exist only from Android 6.0 (API 23) on, so the request is
     * skipped on older versions. The local code 50 must match the case in
     * onRequestPermissionsResult.
     */
    public void EnableRuntimePermission() {
        Log.d("Log : ", "1");
        int CONTACTS = 50;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(
                    new String[]{Manifest.permission.READ_CONTACTS,Manifest.permission.CAMERA},
                    CONTACTS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        switch (requestCode) {
            case 50:

                // Results come back in the order requested: contacts at index 0 and camera at
                // index 1. The length checks treat a short or empty result array as denied, which
                // covers an interrupted request.
                boolean readContactPermission = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                boolean CameraPermission = grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED;

                if (!readContactPermission) {

                    Toast.makeText(getActivity(), "Permission denied to access CONTACTS.", Toast.LENGTH_LONG).show();

                }
                if (!CameraPermission) {

                    Toast.makeText(getActivity(), "Permission denied to access CAMERA.", Toast.LENGTH_LONG).show();

                }
                break;
        }
    }

    /**
     * Only RESULT_OK results are processed. A "CON" action takes the contact branch. Otherwise the
     * barcode branch runs only when the request code matches the barcode reader and data is
     * present.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            if (strAction == "CON") {
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        Uri contactData = data.getData();
                        // Reads the picked contact's name, id and has-phone flag. When the flag is
                        // "1", it queries that contact's phone rows; the name goes into the
                        // contact-person field and each number overwrites the last, so the final
                        // row returned wins.
                        Cursor c = getActivity().getContentResolver().query(contactData, null, null, null, null);
                        if (c.moveToFirst()) {
                            String name = c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                            String contactId = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));
                            String hasNumber = c.getString(c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                            int num = Integer.valueOf(hasNumber);


                            if (num == 1) {
                                Cursor numbers = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId, null, null);


                                while (numbers.moveToNext()) {

                                    String phone_number = numbers.getString(numbers.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                    txtCP.setText(name);
                                    txtCN.setText(phone_number);
                                }
                                numbers.close();

                            }


                        }
                        c.close();

                }
            } else if (requestCode == BARCODE_READER_ACTIVITY_REQUEST && data != null) {
                // txtScannedProduct is the row's product field that the scan button recorded
                // before launching the reader, so the scanned value lands in the row that asked
                // for it.
                Barcode barcode = data.getParcelableExtra(BarcodeReaderActivity.KEY_CAPTURED_BARCODE);
                Toast.makeText(getActivity(), barcode.rawValue, Toast.LENGTH_SHORT).show();
                txtScannedProduct.setText(barcode.rawValue);

            }


        }
    }

    /**
     * Collects the header fields and the already-validated row lists, builds the create URL into
     * mmurl, and starts the CreateMM task only after the user confirms. It relies on validate()
     * having run just before, which both checks the purpose and channel selections used in the
     * index lookups here and refreshes the arr_* lists.
     */
    private void CreateMM() {


        String mdate = dtpDate.getText().toString().trim();
        String ftime = dtpFTime.getText().toString().trim();
        String duration = txtDuration.getText().toString().trim();
        String party;
        String cha = "";
        // An existing party is sent with an empty channel. A new party sends the channel code
        // found at the index of the spinner text in arreChannel.
        if (SelID.equals("0")) {
            party = txtParty.getText().toString().trim();
        } else {
            party = txtNewParty.getText().toString().trim();
            cha = arreChannelCode.get(arreChannel.indexOf(sprChannel.getText().toString()));
        }
        Log.d("Old Party :",party);
        // Ampersands in party, contact person, delivery-at, agenda and remarks are turned into
        // tildes before encoding, so "A&B" reaches the server as "A~B".
        party = party.replace('&','~');
        Log.d("Party :",party);

        String city = txtCity.getText().toString().trim();
        String cp = txtCP.getText().toString().trim();
        cp = cp.replace('&','~');
        String cn = txtCN.getText().toString().trim();
        String da = txtDeliveryAt.getText().toString().trim();
        da = da.replace('&','~');
        String email = txtEmail.getText().toString().trim();
        String tl = "0";
        if (chkTechLabel.isChecked()) {
            tl = "1";
        }
        String mode = sprMode.getText().toString().trim();
        // Maps the purpose label to its code by index. A label missing from arrPurpose gives index
        // -1, and get(-1) throws, which is why validate() must confirm the selection first.
        String pur = arrPurposeCode.get(arrPurpose.indexOf(sprPurpose.getText().toString()));

        String grade = "";
        sprPurpose.getText().toString().trim();
        String agenda = txtAgenda.getText().toString().trim();
        agenda = agenda.replace('&','~');
        Log.d("Purpose Code : ", pur);
        // NFD is sent as "0" except for the six purpose codes that also make the NFD field visible
        // and required.
        String nfd = "0";
        if (pur.equals("01969") || pur.equals("01965") || pur.equals("01959") || pur.equals("01958")|| pur.equals("01976")|| pur.equals("02087")) {
            nfd = txtNFD.getText().toString().trim();
            Log.d("NFD : ", nfd);
        }
        if (pur.equals("01963") && Commodity.equals("Fabric")) {
            grade = sprGrade.getText().toString().trim();
        }
        Log.d("Style Array Size", String.valueOf(arr_prod.size()));
        // Each list is joined with a trailing comma after every entry, so two rows with quantities
        // "10" and "20" produce "10,20,", and zero rows produce empty strings. Commas inside
        // remarks become spaces so they cannot split the joined value.
        String style = "", pid = "", stprod = "", hanger = "", garm = "", qty = "", rate = "", rem = "", edd = "";
        for (int i = 0; i < arr_prod.size(); i++) {
            Log.d("Style Get", arr_prod.get(i));
            style = style + arr_prod.get(i) + ",";
            pid = pid + arr_pid.get(i) + ",";
            Log.d("Style Type", arr_stype.get(i));
            stprod = stprod + arr_stype.get(i) + ",";
            Log.d("Mtrs Type", arr_qty.get(i));
            qty = qty + arr_qty.get(i) + ",";
            rate = rate + arr_rate.get(i) + ",";
            edd = edd + arr_edd.get(i) + ",";
            rem = rem + arr_rem.get(i).replace(",", " ") + ",";
            rem = rem.replace('&','~');
            garm = garm + arr_garments.get(i) + ",";
            hanger = hanger + arr_hanger.get(i) + ",";
        }

        // Each value is UTF-8 URL-encoded. isTask is appended raw because it is only ever "0" or
        // "1". The event and image parameters are always sent empty.
        try {
            url = "";
            url = url + createurl;
            url = url + "&user=" + URLEncoder.encode(User, "UTF-8");
            url = url + "&comm=" + URLEncoder.encode(Commodity, "UTF-8");
            url = url + "&edit=" + URLEncoder.encode(EditActivity, "UTF-8");
            url = url + "&task=" + isTask;
            url = url + "&pstyle=" + URLEncoder.encode(ProceedStyle, "UTF-8");
            url = url + "&deviceid=" + URLEncoder.encode(DeviceID, "UTF-8");
            url = url + "&isodocno=" + URLEncoder.encode(IsoDocNo, "UTF-8");
            url = url + "&mdate=" + URLEncoder.encode(mdate, "UTF-8");
            url = url + "&ftime=" + URLEncoder.encode(ftime, "UTF-8");
            url = url + "&duration=" + URLEncoder.encode(duration, "UTF-8");
            url = url + "&event=" + URLEncoder.encode("", "UTF-8");
            url = url + "&new=" + URLEncoder.encode(SelID, "UTF-8");
            url = url + "&cha=" + URLEncoder.encode(cha, "UTF-8");
            url = url + "&party=" + URLEncoder.encode(party, "UTF-8");
            url = url + "&city=" + URLEncoder.encode(city, "UTF-8");
            url = url + "&cp=" + URLEncoder.encode(cp, "UTF-8");
            url = url + "&cn=" + URLEncoder.encode(cn, "UTF-8");
            url = url + "&da=" + URLEncoder.encode(da, "UTF-8");
            url = url + "&email=" + URLEncoder.encode(email, "UTF-8");
            url = url + "&tl=" + URLEncoder.encode(tl, "UTF-8");
            url = url + "&mode=" + URLEncoder.encode(mode, "UTF-8");
            url = url + "&pur=" + URLEncoder.encode(pur, "UTF-8");
            url = url + "&nfd=" + URLEncoder.encode(nfd, "UTF-8");
            url = url + "&grade=" + URLEncoder.encode(grade, "UTF-8");
            url = url + "&agenda=" + URLEncoder.encode(agenda, "UTF-8");



            Log.d("Msg : ", style);
            Log.d("Msg : ", stprod);
            Log.d("Msg : ", qty);
            Log.d("Msg : ", rate);
            Log.d("Msg : ", edd);
            url = url + "&style=" + URLEncoder.encode(style, "UTF-8");
            url = url + "&pid=" + URLEncoder.encode(pid, "UTF-8");
            url = url + "&stype=" + URLEncoder.encode(stprod, "UTF-8");
            url = url + "&mtrs=" + URLEncoder.encode(qty, "UTF-8");

            url = url + "&rate=" + URLEncoder.encode(rate, "UTF-8");
            url = url + "&edd=" + URLEncoder.encode(edd, "UTF-8");
            url = url + "&rem=" + URLEncoder.encode(rem, "UTF-8");
            url = url + "&garm=" + URLEncoder.encode(garm, "UTF-8");
            url = url + "&hang=" + URLEncoder.encode(hanger, "UTF-8");
            url = url + "&image=" + URLEncoder.encode("", "UTF-8");

            // URLEncoder writes spaces as '+', and this turns them into %20: "a b" becomes "a+b"
            // and then "a%20b". A literal plus typed by the user was already encoded as %2B, so it
            // is unaffected.
            url = url.replace("+", "%20");
            mmurl = url;

            Log.d("Create MM URL : ", url);
            // The request starts only on "Yes"; "No" just closes the dialog and leaves the form as
            // it was.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getActivity().getTitle());
            builder.setIcon(R.mipmap.ic_launcher);
            builder.setMessage("Sure to Create?");
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    new CreateMM().execute();
                }
            });
            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        } catch (Exception e) {
            Toast.makeText(getActivity(), "Wrong Entry (URL)...", Toast.LENGTH_SHORT).show();
        }


    }

    /**
     * Checks the form in a fixed order and stops at the first failing field, setting its error and
     * focusing it; errors on fields that pass along the way are cleared. Its final step calls the
     * row check for the commodity, which rebuilds the arr_* lists, so a true result also means the
     * lists match the current rows.
     */
    private boolean validate() {

        if (dtpDate.getText().toString().trim().isEmpty()) {
            inputLayoutDate.setError("Enter Date");
            dtpDate.requestFocus();
            return false;
        } else {
            inputLayoutDate.setErrorEnabled(false);
        }

        if (dtpFTime.getText().toString().trim().isEmpty()) {
            inputLayoutFromTime.setError("Enter From Time");
            dtpFTime.requestFocus();
            return false;
        } else {
            inputLayoutFromTime.setErrorEnabled(false);
        }


        if (txtDuration.getText().toString().trim().isEmpty()) {
            inputlayoutDuration.setError("Enter Duration");
            txtDuration.requestFocus();
            return false;
        }else{
            // Duration must parse as an integer no greater than 120, so "120" passes and "121" is
            // rejected. Text that is not an integer makes parseInt throw.
            if(Integer.parseInt(txtDuration.getText().toString().trim())> 120) {
                inputlayoutDuration.setError("Max Duration 120 mins");
                txtDuration.requestFocus();
                return false;
            }else {
                inputlayoutDuration.setErrorEnabled(false);
            }
        }
        if (SelID.equals("0")) {
            if (txtParty.getText().toString().trim().isEmpty()) {
                inputLayoutParty.setError("Enter Party");
                txtParty.requestFocus();
                return false;
            }else if (arrParty.indexOf(txtParty.getText().toString().trim()) == -1) {
                inputLayoutParty.setError("Party does not exist");
                txtParty.requestFocus();
                return false;
            }
            else {
                inputLayoutParty.setErrorEnabled(false);
            }
        } else {
            if (txtNewParty.getText().toString().trim().isEmpty()) {
                inputLayoutNewParty.setError("Enter Party");
                txtNewParty.requestFocus();
                return false;
            } else {
                inputLayoutNewParty.setErrorEnabled(false);
            }
            // A new party also needs a channel, because CreateMM() looks up the channel code from
            // the spinner text.
            if (sprChannel.getText().toString().trim().isEmpty()) {
                sprChannel.setError("Select Channel Definition");
                sprChannel.requestFocus();
                return false;
            }
        }
        if (txtCity.getText().toString().trim().isEmpty()) {
            inputLayoutCity.setError("Enter City");
            txtCity.requestFocus();
            return false;
        } else {
            inputLayoutCity.setErrorEnabled(false);
        }
        if (sprMode.getText().toString().trim().isEmpty()) {
            sprMode.setError("Select Mode of Contact");
            sprMode.requestFocus();
            return false;
        }
        if (sprPurpose.getText().toString().trim().isEmpty()) {
            sprPurpose.setError("Select Purpose");
            sprPurpose.requestFocus();
            return false;
        }
        // Code lookup by label index, the same as in CreateMM(); the empty check just above keeps
        // it from running on an unselected purpose.
        String pur = arrPurposeCode.get(arrPurpose.indexOf(sprPurpose.getText().toString().trim()));
        Log.d("Purpose", pur);

        // Codes 01958 and 01976 require a contact person, a contact number of at least ten
        // characters and a delivery-at value. For example, "12345" fails with "Invalid Contact
        // Number".
        if (pur.equals("01958")  || pur.equals("01976")) {

            if (txtCP.getText().toString().trim().isEmpty()) {
                inputLayoutCP.setError("Enter Contact Person");
                txtCP.requestFocus();
                return false;
            } else {
                inputLayoutCP.setErrorEnabled(false);
            }
            if (txtCN.getText().toString().trim().isEmpty()) {
                inputLayoutCN.setError("Enter Contact Number");
                txtCN.requestFocus();
                return false;
            } else if (txtCN.getText().toString().trim().length() < 10) {

                inputLayoutCN.setError("Invalid Contact Number");
                txtCN.requestFocus();
                return false;
            } else {
                inputLayoutCN.setErrorEnabled(false);
            }
            if (txtDeliveryAt.getText().toString().trim().isEmpty()) {
                inputlayoutDeliveryAt.setError("Enter Delivery At");
                txtDeliveryAt.requestFocus();
                return false;
            } else {
                inputlayoutDeliveryAt.setErrorEnabled(false);
            }
        }
        // Codes 01958 and 02064 require an email; only emptiness is checked.
        if (pur.equals("01958") || pur.equals("02064")) {
            if (txtEmail.getText().toString().trim().isEmpty()) {
                inputlayoutEmail.setError("Enter Email-ID");
                txtEmail.requestFocus();
                return false;
            } else {
                inputlayoutEmail.setErrorEnabled(false);
            }

        }
        // Repeats the purpose adapter's proceed-mode rule, so only 01960 and 01963 pass even if
        // the text was set some other way.
        if ((EditActivity.equals("2") && !ProceedStyle.equals(""))) {

            if (!pur.equals("01960") && !pur.equals("01963")) {
                sprPurpose.setError("Invalid Purpose");
                sprPurpose.requestFocus();
                return false;

            }
        }
        Log.d("Purpose Code",pur);
        // The six codes that show the NFD field also require it, and CreateMM() sends it only for
        // those codes.
        if (pur.equals("01969") || pur.equals("01965") || pur.equals("01959") || pur.equals("01958") || pur.equals("01976") || pur.equals("02087")) {
            Log.d("Purpose Code","a");
            if (txtNFD.getText().toString().trim().isEmpty()) {
                Log.d("Purpose Code","b");
                inputlayoutNFD.setError("Enter Next Followup Days");
                txtNFD.requestFocus();
                return false;
            } else {
                inputlayoutNFD.setErrorEnabled(false);
            }
        }
        if (pur.equals("01963") && Commodity.equals("Fabric")) {
            if (sprGrade.getText().toString().trim().isEmpty()) {
                sprGrade.setError("Select Grade");
                sprGrade.requestFocus();
                return false;
            }
        }


        if (txtAgenda.getText().toString().trim().isEmpty()) {
            inputLayoutAgenda.setError("Enter Agenda");
            txtAgenda.requestFocus();
            return false;
        } else {
            inputLayoutAgenda.setErrorEnabled(false);
        }

        Log.d("Validate Commodity", Commodity);
        // Row validation runs last and, as a side effect, refreshes the arr_* lists that
        // CreateMM() reads next.
        if (Commodity.equals("Fabric")) {
            if (!CheckFillArrayValuesFabric()) {
                return false;
            }
        } else {
            if (!CheckFillArrayValues()) {
                return false;
            }
        }


        return true;
    }

    /**
     * Appends one row to linearLayoutForm. Fabric uses the add_style layout with a sample-type
     * spinner and the non-Fabric commodities use add_product, each with a style autocomplete, a
     * remove button and a scan button. It then re-applies the purpose layout so the new row shows
     * the right fields.
     */
    public void addNewProduct() {
        final LinearLayout layout;
        final AutoCompleteTextView txtProduct;
        final ImageButton imgBtn, imgScan;
        if (Commodity.equals("Fabric")) {
            // Inflated without a parent, so width and height are set here explicitly before the
            // row is added to the container.
            layout = (LinearLayout) getLayoutInflater().inflate(R.layout.add_style, null);
            layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            final MaterialBetterSpinner sprSType = (MaterialBetterSpinner) layout.findViewById(R.id.sprSType);
            ArrayAdapter<String> Sadapter = new ArrayAdapter<String>(getActivity(),
                    android.R.layout.simple_spinner_dropdown_item, arrSampleType);
            sprSType.setAdapter(Sadapter);
            txtProduct = (AutoCompleteTextView) layout.findViewById(R.id.txtStyle);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, arrStyle);
            txtProduct.setAdapter(adapter);
            txtProduct.setThreshold(1);
            txtProduct.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> arg0, View viewClicked, int position, long id) {

                    String itemValue = (String) arg0.getItemAtPosition(position);
                    txtProduct.setText("" + itemValue);


                }
            });
            imgBtn = (ImageButton) layout.findViewById(R.id.imgremove);
            imgScan = (ImageButton) layout.findViewById(R.id.imgscan);
        } else {

            layout = (LinearLayout) getLayoutInflater().inflate(R.layout.add_product, null);
            layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            txtProduct = (AutoCompleteTextView) layout.findViewById(R.id.txtyProduct);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, arrStyle);
            txtProduct.setAdapter(adapter);
            txtProduct.setThreshold(1);
            txtProduct.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> arg0, View viewClicked, int position, long id) {

                    String itemValue = (String) arg0.getItemAtPosition(position);
                    txtProduct.setText("" + itemValue);


                }
            });
            imgBtn = (ImageButton) layout.findViewById(R.id.imgyremove);
            imgScan = (ImageButton) layout.findViewById(R.id.imgyscan);
        }

        // The row created while the count is zero gets no visible remove button, so the form
        // cannot lose its first row through the button.
        if (addProduct_count == 0) {
            imgBtn.setVisibility(View.INVISIBLE);
        } else {
            imgBtn.setVisibility(View.VISIBLE);
        }

        // Records this row's product field as the scan target and sets the action to "SCAN". It
        // then removes any fragment in fm_container and launches the barcode reader, whose result
        // comes back through onActivityResult.
        imgScan.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                strAction = "SCAN";
                txtScannedProduct = txtProduct;
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                Fragment frag = fragmentManager.findFragmentById(R.id.fm_container);
                if (frag != null) {
                    ft.remove(frag);
                }
                ft.commitAllowingStateLoss();
                launchBarCodeActivity();
            }
        });

        // The count is raised before the update method runs. Since the update method adds a row
        // whenever the count is zero, raising it afterwards would make the two methods call each
        // other without end.
        addProduct_count = addProduct_count + 1;
        // Removing a row only updates the view and the count. The arr_* lists are rebuilt from the
        // remaining rows the next time a check method runs.
        imgBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                linearLayoutForm.removeView(layout);
                addProduct_count = addProduct_count - 1;
            }
        });
        // The update method looks up the current purpose text in arrPurpose, so it expects a
        // listed purpose to be selected whenever a row is added.
        linearLayoutForm.addView(layout);
        if (Commodity.equals("Fabric")) {
            UpdateParamswrtPurposeFabric();
        } else {
            UpdateParamswrtPurpose();
        }
    }

    /**
     * Hides a fixed set of drawer items, then re-shows each one whose number appears in the rights
     * string for the current commodity. The number is wrapped in commas, so rights ",14," match
     * ",14," but not ",4,"; a rights string without a leading and trailing comma would miss its
     * first and last entries.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The context is cast to MainActivity, so this fragment can only be attached to that
        // activity.
        NavigationView navigationView = (NavigationView) ((MainActivity) context).findViewById(R.id.nav_view);
        Globals globalVariable = (Globals) getActivity().getApplicationContext();
        String com = globalVariable.getCommodity();

        String rights = globalVariable.getRights();
        navigationView.getMenu().findItem(R.id.nav_exhibition).setVisible(false);
        navigationView.getMenu().findItem(R.id.nav_status).setVisible(false);
        navigationView.getMenu().findItem(R.id.nav_po).setVisible(false);
        navigationView.getMenu().findItem(R.id.nav_despatch).setVisible(false);
        navigationView.getMenu().findItem(R.id.nav_outstanding).setVisible(false);
        navigationView.getMenu().findItem(R.id.nav_dailysalesclosurereport).setVisible(false);
        navigationView.getMenu().findItem(R.id.nav_orangereport).setVisible(false);
        navigationView.getMenu().findItem(R.id.nav_proapproval).setVisible(false);
        navigationView.getMenu().findItem(R.id.nav_poapproval).setVisible(false);
        navigationView.getMenu().findItem(R.id.nav_diapproval).setVisible(false);
        navigationView.getMenu().findItem(R.id.nav_plapproval).setVisible(false);
        navigationView.getMenu().findItem(R.id.nav_oaapproval).setVisible(false);
        navigationView.getMenu().findItem(R.id.nav_newproducts).setVisible(false);
        navigationView.getMenu().findItem(R.id.nav_stylefinder).setVisible(false);
        navigationView.getMenu().findItem(R.id.nav_stylecategory).setVisible(false);
        navigationView.getMenu().findItem(R.id.nav_trunklist).setVisible(false);
        navigationView.getMenu().findItem(R.id.nav_collectionlist).setVisible(false);
        navigationView.getMenu().findItem(R.id.nav_cost).setVisible(false);
        navigationView.getMenu().findItem(R.id.nav_aanalysis).setVisible(false);
        navigationView.getMenu().findItem(R.id.nav_canalysis).setVisible(false);
        navigationView.getMenu().findItem(R.id.nav_sanalysis).setVisible(false);
        navigationView.getMenu().findItem(R.id.nav_mktassets).setVisible(false);
        if (com.equals("Fabric")) {
            if (rights.contains(",1,")) {
                navigationView.getMenu().findItem(R.id.nav_exhibition).setVisible(true);
            }
            if (rights.contains(",2,")) {
                navigationView.getMenu().findItem(R.id.nav_status).setVisible(true);
            }
            if (rights.contains(",3,")) {
                navigationView.getMenu().findItem(R.id.nav_po).setVisible(true);
            }
            if (rights.contains(",4,")) {
                navigationView.getMenu().findItem(R.id.nav_despatch).setVisible(true);
            }
            if (rights.contains(",5,")) {
                navigationView.getMenu().findItem(R.id.nav_outstanding).setVisible(true);
            }
            if (rights.contains(",6,")) {
                navigationView.getMenu().findItem(R.id.nav_proapproval).setVisible(true);
            }
            if (rights.contains(",7,")) {
                navigationView.getMenu().findItem(R.id.nav_poapproval).setVisible(true);
            }
            if (rights.contains(",8,")) {
                navigationView.getMenu().findItem(R.id.nav_diapproval).setVisible(true);
            }
            if (rights.contains(",9,")) {
                navigationView.getMenu().findItem(R.id.nav_plapproval).setVisible(true);
            }
            if (rights.contains(",10,")) {
                navigationView.getMenu().findItem(R.id.nav_newproducts).setVisible(true);
            }
            if (rights.contains(",11,")) {
                navigationView.getMenu().findItem(R.id.nav_stylefinder).setVisible(true);
            }
            if (rights.contains(",12,")) {
                navigationView.getMenu().findItem(R.id.nav_stylecategory).setVisible(true);
            }
            if (rights.contains(",13,")) {
                navigationView.getMenu().findItem(R.id.nav_trunklist).setVisible(true);
            }
            if (rights.contains(",14,")) {
                navigationView.getMenu().findItem(R.id.nav_aanalysis).setVisible(true);
            }
            if (rights.contains(",15,")) {
                navigationView.getMenu().findItem(R.id.nav_canalysis).setVisible(true);
            }
            if (rights.contains(",16,")) {
                navigationView.getMenu().findItem(R.id.nav_sanalysis).setVisible(true);
            }
            if (rights.contains(",17,")) {
                navigationView.getMenu().findItem(R.id.nav_mktassets).setVisible(true);
            }
            if (rights.contains(",19,")) {
                navigationView.getMenu().findItem(R.id.nav_collectionlist).setVisible(true);
            }
            if (rights.contains(",20,")) {
                navigationView.getMenu().findItem(R.id.nav_dcollect).setVisible(true);
            }
            if (rights.contains(",21,")) {
                navigationView.getMenu().findItem(R.id.nav_dailysalesclosurereport).setVisible(true);
            }
            if (rights.contains(",22,")) {
                navigationView.getMenu().findItem(R.id.nav_orangereport).setVisible(true);
            }
            if (rights.contains(",24,")) {
                navigationView.getMenu().findItem(R.id.nav_oaapproval).setVisible(true);
            }
        } else if (com.equals("Yarn")) {
            if (rights.contains(",18,")) {
                navigationView.getMenu().findItem(R.id.nav_cost).setVisible(true);
            }
            if (rights.contains(",22,")) {
                navigationView.getMenu().findItem(R.id.nav_orangereport).setVisible(true);
            }
        } else {
            if (rights.contains(",22,")) {
                navigationView.getMenu().findItem(R.id.nav_orangereport).setVisible(true);
            }
        }


    }

    /**
     * Starts the barcode reader under its own request code so onActivityResult can tell its result
     * apart.
     */
    private void launchBarCodeActivity() {
        startActivityForResult(BarcodeReaderActivity.getLaunchIntent(getActivity(), true, false), BARCODE_READER_ACTIVITY_REQUEST);
    }

    /**
     * Lays out every Fabric row for the selected purpose, creating the first row if none exists.
     * Each pass first makes all row fields and the add button visible and hides the form-level
     * optional fields, then hides what the purpose does not use; a code with no branch hides the
     * whole row and the add button. After the loop it shows NFD or grade for the codes that need
     * them and hides the add button in proceed mode.
     */
    public void UpdateParamswrtPurposeFabric() {
        Log.d("UpdateParams", String.valueOf(addProduct_count));
        if (addProduct_count == 0) {
            addNewProduct();
        }
        String strPurId = sprPurpose.getText().toString().trim();
        int pur = arrPurpose.indexOf(strPurId);
        // Throws if the purpose text is not in arrPurpose, since indexOf returns -1.
        String purCode = arrPurposeCode.get(pur);

        for (int i = 0; i < linearLayoutForm.getChildCount(); i++) {
            LinearLayout linearLayout1 = (LinearLayout) linearLayoutForm.getChildAt(i);
            TextInputLayout txtinlstyle = (TextInputLayout) linearLayout1.findViewById(R.id.input_layout_style);
            MaterialBetterSpinner sprSType = (MaterialBetterSpinner) linearLayout1.findViewById(R.id.sprSType);
            TextInputEditText txtMtrs = (TextInputEditText) linearLayout1.findViewById(R.id.txtMtrs);
            TextInputLayout txtinlmtrs = (TextInputLayout) linearLayout1.findViewById(R.id.input_layout_mtrs);
            TextInputLayout txtinlrate = (TextInputLayout) linearLayout1.findViewById(R.id.input_layout_rate);
            TextInputLayout txtinledd = (TextInputLayout) linearLayout1.findViewById(R.id.input_layout_EDD);
            TextInputEditText txtEDD = (TextInputEditText) linearLayout1.findViewById(R.id.txtEDD);
            // Delivery days are given InputFilterMinMax with bounds "1" and "30". setFilters
            // replaces any filters already on the field each time this runs.
            txtEDD.setFilters(new InputFilter[]{new InputFilterMinMax("1", "30")});

            TextInputEditText txtRemarks = (TextInputEditText) linearLayout1.findViewById(R.id.txtRemarks);
            TextInputLayout txtinlremark = (TextInputLayout) linearLayout1.findViewById(R.id.input_layout_remarks);
            // The chkHanger and chkGarment fields are reassigned on each pass, so after the loop
            // they point at the last row's checkboxes.
            chkHanger = (CheckBox) linearLayout1.findViewById(R.id.chkHanger);
            chkGarment = (CheckBox) linearLayout1.findViewById(R.id.chkGarment);
            chkHanger.setVisibility(View.GONE);
            chkGarment.setVisibility(View.GONE);


            imgAddStyle.setVisibility(View.VISIBLE);
            linearLayout1.setVisibility(View.VISIBLE);
            txtinlstyle.setVisibility(View.VISIBLE);
            sprSType.setVisibility(View.VISIBLE);
            txtinlmtrs.setVisibility(View.VISIBLE);
            txtinlrate.setVisibility(View.VISIBLE);
            txtinledd.setVisibility(View.VISIBLE);
            txtinlremark.setVisibility(View.VISIBLE);
            // These form-level fields are reset inside the row loop. With at least one row
            // guaranteed by the check at the top, the reset always happens before the purpose
            // branches show what they need.
            inputlayoutNFD.setVisibility(View.GONE);
            inputlayoutDeliveryAt.setVisibility(View.GONE);
            inputlayoutEmail.setVisibility(View.GONE);
            inputlayoutTL.setVisibility(View.GONE);


            sprGrade.setVisibility(View.GONE);
            Log.d("UpdateParams", "1");
            if (purCode.equals("01960")) { // Order Booking
                sprSType.setVisibility(View.GONE);
                txtinlmtrs.setHint("Mtrs");
                txtinlremark.setVisibility(View.GONE);
                chkHanger.setVisibility(View.GONE);
                chkGarment.setVisibility(View.GONE);
                txtMtrs.setInputType(InputType.TYPE_CLASS_NUMBER);


            } else if (purCode.equals("01958")) {
                txtinlrate.setVisibility(View.GONE);
                txtinledd.setVisibility(View.GONE);
                // stype visible
                chkHanger.setVisibility(View.GONE);
                chkGarment.setVisibility(View.GONE);
                txtinlmtrs.setHint("Qty");
                txtMtrs.setInputType(InputType.TYPE_CLASS_NUMBER);
                inputlayoutDeliveryAt.setVisibility(View.VISIBLE);
                inputlayoutEmail.setVisibility(View.VISIBLE);
                inputlayoutTL.setVisibility(View.VISIBLE);

            } else if ((purCode.equals("01976"))) { // Yardage Request
                sprSType.setVisibility(View.GONE);
                chkHanger.setVisibility(View.GONE);
                chkGarment.setVisibility(View.GONE);
                // For code 01976, meters accept decimals and get DecimalInputFilter with arguments
                // 5 and 2. The check method then limits the value to more than 0 and at most 50.
                txtMtrs.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                txtMtrs.setFilters(new InputFilter[]{new DecimalInputFilter(5, 2)});
                txtinledd.setVisibility(View.GONE);
                txtinlmtrs.setHint("Mtrs");
                inputlayoutDeliveryAt.setVisibility(View.VISIBLE);
                inputlayoutTL.setVisibility(View.VISIBLE);

            } else if ((purCode.equals("01963"))) { /// Stock Sales
                sprSType.setVisibility(View.GONE);
                txtinledd.setVisibility(View.GONE);
                chkHanger.setVisibility(View.GONE);
                chkGarment.setVisibility(View.GONE);
                txtinlmtrs.setHint("Mtrs");
                txtMtrs.setInputType(InputType.TYPE_CLASS_NUMBER);
                txtinlremark.setVisibility(View.GONE);
            } else if ((purCode.equals("01964"))) {
                sprSType.setVisibility(View.GONE);
                txtinlrate.setVisibility(View.GONE);
                chkHanger.setVisibility(View.GONE);
                chkGarment.setVisibility(View.GONE);
                txtinlmtrs.setHint("Mtrs");
                txtMtrs.setInputType(InputType.TYPE_CLASS_NUMBER);
                txtinlremark.setVisibility(View.GONE);
            } else if ((purCode.equals("01970"))) {
                sprSType.setVisibility(View.GONE);
                txtinlrate.setVisibility(View.GONE);
                txtinledd.setVisibility(View.GONE);
                txtinlmtrs.setVisibility(View.GONE);
                txtinlremark.setVisibility(View.GONE);
                chkHanger.setVisibility(View.GONE);
                chkGarment.setVisibility(View.GONE);
                txtMtrs.setInputType(InputType.TYPE_CLASS_NUMBER);
            } else if ((purCode.equals("02007"))) {
                sprSType.setVisibility(View.GONE);
                txtinlrate.setVisibility(View.GONE);
                txtinledd.setVisibility(View.GONE);
                txtinlmtrs.setVisibility(View.GONE);
                txtinlremark.setVisibility(View.GONE);
                chkHanger.setVisibility(View.GONE);
                chkGarment.setVisibility(View.GONE);
                txtMtrs.setInputType(InputType.TYPE_CLASS_NUMBER);
            } else if ((purCode.equals("02064"))) {
                sprSType.setVisibility(View.GONE);
                txtinlrate.setVisibility(View.GONE);
                txtinledd.setVisibility(View.GONE);
                txtinlmtrs.setVisibility(View.GONE);
                txtinlremark.setVisibility(View.GONE);
                chkHanger.setVisibility(View.VISIBLE);
                chkGarment.setVisibility(View.VISIBLE);
                txtMtrs.setInputType(InputType.TYPE_CLASS_NUMBER);
                inputlayoutEmail.setVisibility(View.VISIBLE);
                inputlayoutTL.setVisibility(View.VISIBLE);
            } else if ((purCode.equals("01965"))) {
                sprSType.setVisibility(View.GONE);
                txtinledd.setVisibility(View.GONE);
                txtinlmtrs.setVisibility(View.GONE);
                txtinlremark.setVisibility(View.GONE);
                chkHanger.setVisibility(View.GONE);
                chkGarment.setVisibility(View.GONE);
            } else if (purCode.equals("01988")) {
                sprSType.setVisibility(View.GONE);
                txtinledd.setVisibility(View.GONE);
                txtinlmtrs.setVisibility(View.GONE);
                txtinlremark.setVisibility(View.GONE);
                chkHanger.setVisibility(View.GONE);
                chkGarment.setVisibility(View.GONE);
            } else {
                // Any purpose code not listed above leaves no row fields to fill, so the rows and
                // the add button are hidden.
                linearLayout1.setVisibility(View.GONE);
                imgAddStyle.setVisibility(View.GONE);
            }


        }
        // These six codes are the same set that validate() requires NFD for and that CreateMM()
        // sends NFD for.
        if (purCode.equals("01969") ||
                purCode.equals("01965") ||
                purCode.equals("01959") ||
                purCode.equals("01958") ||
                purCode.equals("01976") ||  //Yardage Request
                purCode.equals("02087")) {
            inputlayoutNFD.setVisibility(View.VISIBLE);

        }
        if (purCode.equals("01963")) {
            sprGrade.setVisibility(View.VISIBLE);
        }

        // In proceed mode the rows come from the fetched record and no more can be added.
        if ((EditActivity.equals("2") && !ProceedStyle.equals(""))) {
            imgAddStyle.setVisibility(View.GONE);

        }

    }

    /**
     * Non-Fabric counterpart of the Fabric layout method, using the add_product ids. These rows
     * have no sample type, remarks or checkboxes, and the tech-label field is not touched here.
     */
    public void UpdateParamswrtPurpose() {
        Log.d("UpdateParams", String.valueOf(addProduct_count));
        if (addProduct_count == 0) {
            addNewProduct();
        }
        Log.d("UpdateParams", "Yarn");
        String strPurId = sprPurpose.getText().toString().trim();
        int pur = arrPurpose.indexOf(strPurId);
        // Throws when the purpose text is not found in arrPurpose, as in the Fabric variant.
        String purCode = arrPurposeCode.get(pur);

        for (int i = 0; i < linearLayoutForm.getChildCount(); i++) {
            LinearLayout linearLayout1 = (LinearLayout) linearLayoutForm.getChildAt(i);
            TextInputLayout txtinlstyle = (TextInputLayout) linearLayout1.findViewById(R.id.input_layout_yproduct);
            TextInputEditText txtQty = (TextInputEditText) linearLayout1.findViewById(R.id.txtyQty);
            TextInputLayout txtinlmtrs = (TextInputLayout) linearLayout1.findViewById(R.id.input_layout_yqty);
            TextInputLayout txtinlrate = (TextInputLayout) linearLayout1.findViewById(R.id.input_layout_yrate);
            TextInputLayout txtinledd = (TextInputLayout) linearLayout1.findViewById(R.id.input_layout_yEDD);
            imgAddStyle.setVisibility(View.VISIBLE);
            linearLayout1.setVisibility(View.VISIBLE);
            txtinlstyle.setVisibility(View.VISIBLE);
            txtinlmtrs.setVisibility(View.VISIBLE);
            txtinlrate.setVisibility(View.VISIBLE);
            txtinledd.setVisibility(View.VISIBLE);
            linearLayout1.findViewById(R.id.input_layout_yproduct).setVisibility(View.VISIBLE);
            inputlayoutNFD.setVisibility(View.GONE);
            inputlayoutDeliveryAt.setVisibility(View.GONE);
            inputlayoutEmail.setVisibility(View.GONE);

            sprGrade.setVisibility(View.GONE);
            Log.d("UpdateParams", "Yarn");
            if (purCode.equals("01960")) { // Order Booking
                txtQty.setInputType(InputType.TYPE_CLASS_NUMBER);

            } else if (purCode.equals("01958")) {
                txtinlrate.setVisibility(View.GONE);
                txtinledd.setVisibility(View.GONE);
                txtQty.setInputType(InputType.TYPE_CLASS_NUMBER);
                inputlayoutDeliveryAt.setVisibility(View.VISIBLE);
                inputlayoutEmail.setVisibility(View.VISIBLE);


            } else if ((purCode.equals("01963"))) { /// Stock Sales
                txtinledd.setVisibility(View.GONE);
                txtQty.setInputType(InputType.TYPE_CLASS_NUMBER);
            } else if ((purCode.equals("01964"))) {
                txtinlrate.setVisibility(View.GONE);
                txtQty.setInputType(InputType.TYPE_CLASS_NUMBER);
            } else if ((purCode.equals("01970"))) {
                txtinlrate.setVisibility(View.GONE);
                txtinledd.setVisibility(View.GONE);
                txtinlmtrs.setVisibility(View.GONE);
                txtQty.setInputType(InputType.TYPE_CLASS_NUMBER);
            } else if ((purCode.equals("02007"))) {
                txtinlrate.setVisibility(View.GONE);
                txtinledd.setVisibility(View.GONE);
                txtinlmtrs.setVisibility(View.GONE);
                txtQty.setInputType(InputType.TYPE_CLASS_NUMBER);
            } else if ((purCode.equals("02064"))) {
                txtinlrate.setVisibility(View.GONE);
                txtinledd.setVisibility(View.GONE);
                txtinlmtrs.setVisibility(View.GONE);
                txtQty.setInputType(InputType.TYPE_CLASS_NUMBER);
            } else if ((purCode.equals("01965"))) {
                txtinledd.setVisibility(View.GONE);
                txtinlmtrs.setVisibility(View.GONE);
            } else if (purCode.equals("01988")) {
                txtinledd.setVisibility(View.GONE);
                txtinlmtrs.setVisibility(View.GONE);
            } else {
                linearLayout1.setVisibility(View.GONE);
                imgAddStyle.setVisibility(View.GONE);
            }

        }
        Log.d("UpdateParams", "Yarn middle");
        if (purCode.equals("01969") ||
                purCode.equals("01965") ||
                purCode.equals("01959") ||
                purCode.equals("01958") ||
                purCode.equals("01976") ||  //Yardage Request
                purCode.equals("02087")) {
            inputlayoutNFD.setVisibility(View.VISIBLE);

        }
        if ((EditActivity.equals("2") && !ProceedStyle.equals(""))) {
            imgAddStyle.setVisibility(View.GONE);

        }
        Log.d("UpdateParams", "Yarn end");
    }

    /**
     * Removes every row by taking child 0 once per original child: the count is read first because
     * each removal shifts the rest down. The arr_* lists are left intact, which the fill methods
     * rely on, since they delete rows and then read the lists.
     */
    public void deleteProducts() {

        Log.d("MSg ", "Before Delete");
        int count = linearLayoutForm.getChildCount();
        LinearLayout linearLayout;
        for (int i = 0; i < count; i++) {
            linearLayout = (LinearLayout) linearLayoutForm.getChildAt(0);
            linearLayoutForm.removeView(linearLayout);
        }
        addProduct_count = 0;
        Log.d("MSg ", "After Delete");

    }

    /**
     * Rebuilds the Fabric rows from the arr_* lists, one row per entry. After deleteProducts
     * empties the container, each addNewProduct call appends at index i, so getChildAt(i) is the
     * row just added.
     */
    public void FillValuesFabric() {
        deleteProducts();
        for (int i = 0; i < arr_prod.size(); i++) {
            Log.d("Array cnt : ", String.valueOf(i));
            addNewProduct();
            LinearLayout linearLayout1 = (LinearLayout) linearLayoutForm.getChildAt(i);
            AutoCompleteTextView txtStyle = (AutoCompleteTextView) linearLayout1.findViewById(R.id.txtStyle);
            MaterialBetterSpinner sprSType = (MaterialBetterSpinner) linearLayout1.findViewById(R.id.sprSType);
            TextInputEditText txtMtrs = (TextInputEditText) linearLayout1.findViewById(R.id.txtMtrs);
            TextInputEditText txtRate = (TextInputEditText) linearLayout1.findViewById(R.id.txtRate);
            TextInputEditText txtEDD = (TextInputEditText) linearLayout1.findViewById(R.id.txtEDD);
            TextInputEditText txtRemarks = (TextInputEditText) linearLayout1.findViewById(R.id.txtRemarks);
            CheckBox chkHanger = (CheckBox) linearLayout1.findViewById(R.id.chkHanger);
            CheckBox chkGarment = (CheckBox) linearLayout1.findViewById(R.id.chkGarment);
            txtStyle.setText(arr_prod.get(i).toString());
            sprSType.setText(arr_stype.get(i).toString());
            txtMtrs.setText(arr_qty.get(i));
            txtRate.setText(arr_rate.get(i));
            txtEDD.setText(arr_edd.get(i));
            txtRemarks.setText(arr_rem.get(i));
            // Flags are stored as "1" or "0"; any value other than "1" leaves the box unticked.
            if (arr_hanger.get(i).equals("1")) {
                chkHanger.setChecked(true);
            } else {
                chkHanger.setChecked(false);
            }
            if (arr_garments.get(i).equals("1")) {
                chkGarment.setChecked(true);
            } else {
                chkGarment.setChecked(false);
            }

        }

    }

    /**
     * Non-Fabric counterpart that restores only product, quantity, rate and delivery days,
     * matching the fields the add_product row layout exposes.
     */
    public void FillValues() {
        Log.d("FillValues : ", "");
        deleteProducts();
        Log.d("Prod cnt : ", String.valueOf(arr_prod.size()));
        for (int i = 0; i < arr_prod.size(); i++) {
            Log.d("Array cnt : ", String.valueOf(i));
            addNewProduct();
            Log.d("After Add New : ", String.valueOf(addProduct_count));
            LinearLayout linearLayout1 = (LinearLayout) linearLayoutForm.getChildAt(i);
            AutoCompleteTextView txtStyle = (AutoCompleteTextView) linearLayout1.findViewById(R.id.txtyProduct);
            TextInputEditText txtMtrs = (TextInputEditText) linearLayout1.findViewById(R.id.txtyQty);
            TextInputEditText txtRate = (TextInputEditText) linearLayout1.findViewById(R.id.txtyRate);
            TextInputEditText txtEDD = (TextInputEditText) linearLayout1.findViewById(R.id.txtyEDD);
            txtStyle.setText(arr_prod.get(i).toString());
            txtMtrs.setText(arr_qty.get(i));
            txtRate.setText(arr_rate.get(i));
            txtEDD.setText(arr_edd.get(i));

        }

    }

    /**
     * Validates each non-Fabric row for the selected purpose and rebuilds all nine arr_* lists
     * from scratch. It returns false at the first invalid row, leaving the lists holding only the
     * rows before it. Fields a purpose does not use are stored as "0" or "", so every list gains
     * exactly one entry per valid row.
     */
    public boolean CheckFillArrayValues() {
        Log.d("Check Fill Array Values", "1");
        String strPurId = sprPurpose.getText().toString().trim();
        int pur = arrPurpose.indexOf(strPurId);
        String purCode = arrPurposeCode.get(pur);

        arr_prod.clear();
        arr_pid.clear();
        arr_stype.clear();
        arr_qty.clear();
        arr_rate.clear();
        arr_edd.clear();
        arr_rem.clear();
        arr_garments.clear();
        arr_hanger.clear();
        Log.d("Check Fill Array Values", "2");
        for (int i = 0; i < linearLayoutForm.getChildCount(); i++) {

            LinearLayout linearLayout1 = (LinearLayout) linearLayoutForm.getChildAt(i);

            TextInputLayout txtinlstyle = (TextInputLayout) linearLayout1.findViewById(R.id.input_layout_yproduct);
            TextInputLayout txtinlmtrs = (TextInputLayout) linearLayout1.findViewById(R.id.input_layout_yqty);
            TextInputLayout txtinlrate = (TextInputLayout) linearLayout1.findViewById(R.id.input_layout_yrate);
            TextInputLayout txtinledd = (TextInputLayout) linearLayout1.findViewById(R.id.input_layout_yEDD);
            String style, mtrs, rate, edd, pid;
            Log.d("Check Fill Array Values", "3");
            AutoCompleteTextView txtStyle = (AutoCompleteTextView) linearLayout1.findViewById(R.id.txtyProduct);
            style = (txtStyle).getText().toString().trim();
            Log.d("Check Fill Array Values", "31");
            TextInputEditText txtMtrs = (TextInputEditText) linearLayout1.findViewById(R.id.txtyQty);
            mtrs = (txtMtrs).getText().toString().trim();
            Log.d("Check Fill Array Values", "32");
            TextInputEditText txtRate = (TextInputEditText) linearLayout1.findViewById(R.id.txtyRate);
            rate = (txtRate).getText().toString().trim();
            Log.d("Check Fill Array Values", "33");
            TextInputEditText txtEDD = (TextInputEditText) linearLayout1.findViewById(R.id.txtyEDD);
            edd = (txtEDD).getText().toString().trim();
            pid = "";
            Log.d("Check Fill Array Values", "4");

            // For these codes, the product must be a listed style whose id is not already taken by
            // an earlier row. Duplicates are found by comparing the style's arrPID id with ids
            // appended so far: two rows with the same style fail on the second.
            if (purCode.equals("01960") || // Order Booking
                    purCode.equals("01963") || // Stock Sales
                    purCode.equals("01964") ||
                    purCode.equals("01988") ||
                    purCode.equals("01970") ||
                    purCode.equals("02007") ||
                    purCode.equals("02064") ||
                    purCode.equals("01976")) { //Yardage Request

                if (style.isEmpty()) {
                    txtinlstyle.setError("Enter Product");
                    txtStyle.requestFocus();
                    return false;
                } else if (arrStyle.indexOf(txtStyle.getText().toString().trim()) == -1) {
                    txtinlstyle.setError("Invalid Product");
                    txtStyle.requestFocus();
                    return false;
                } else if (arr_pid.size() > 0 && arr_pid.indexOf(arrPID.get(arrStyle.indexOf(style))) != -1) {
                    txtinlstyle.setError("Duplicate Product");
                    txtStyle.requestFocus();
                    return false;
                } else {
                    txtinlstyle.setErrorEnabled(false);
                }
                // The row is identified by the product id from arrPID; for every purpose, arr_prod
                // itself receives an empty string in this method.
                pid = arrPID.get(arrStyle.indexOf(style));


            }
            Log.d("Check Fill Array Values", "5");
            if (purCode.equals("01958")) {

                if (style.isEmpty()) {
                    txtinlstyle.setError("Enter Product");
                    txtStyle.requestFocus();
                    return false;
                } else if (arrStyle.indexOf(txtStyle.getText().toString().trim()) == -1) {
                    txtinlstyle.setError("Invalid Product");
                    txtStyle.requestFocus();
                    return false;
                } else if (arr_pid.size() > 0 && arr_pid.indexOf(arrPID.get(arrStyle.indexOf(style))) != -1) {
                    txtinlstyle.setError("Duplicate Product");
                    txtStyle.requestFocus();
                    return false;
                } else if (mtrs.isEmpty()) {
                    txtinlmtrs.setError("Enter Qty");
                    txtMtrs.requestFocus();
                    return false;
                } else if (Double.parseDouble(mtrs) <= 0) {
                    txtinlmtrs.setError("Invalid Qty");
                    txtMtrs.requestFocus();
                    return false;
                } else if ((txtMtrs.getText().toString().trim().length() > 2)) {

                    txtinlmtrs.setError("Invalid Qty");
                    txtMtrs.requestFocus();
                    return false;
                } else {
                    txtinlstyle.setErrorEnabled(false);
                }
                pid = arrPID.get(arrStyle.indexOf(style));

            }
            Log.d("Check Fill Array Values", "6");
            if (purCode.equals("01960") || // Order Booking
                    purCode.equals("01964") ||
                    purCode.equals("01963")) {// Stock Sales

                if (mtrs.isEmpty()) {
                    txtinlmtrs.setError("Enter Qty");
                    txtMtrs.requestFocus();
                    return false;
                } else if (Double.parseDouble(mtrs) <= 0) {
                    txtinlmtrs.setError("Invalid Qty");
                    txtMtrs.requestFocus();
                    return false;
                } else {
                    txtinlmtrs.setErrorEnabled(false);
                }
            }
            Log.d("Check Fill Array Values", "7");
            if (purCode.equals("01960") || // Order Booking
                    purCode.equals("01963") || // Stock Sales
                    purCode.equals("01976") || //Yardage Request
                    purCode.equals("01988")) {

                // Rate must parse as an integer above zero; "0" gives "Invalid Rate", and a
                // decimal such as "12.5" makes parseInt throw.
                if (rate.isEmpty()) {
                    txtinlrate.setError("Enter Rate");
                    txtRate.requestFocus();
                    return false;
                } else if (Integer.parseInt(rate) <= 0) {
                    txtinlrate.setError("Invalid Rate");
                    txtRate.requestFocus();
                    return false;
                } else {
                    txtinlrate.setErrorEnabled(false);
                }
            }
            Log.d("Check Fill Array Values", "8");
            if (purCode.equals("01964") ||
                    purCode.equals("01960")) {// Order Booking
                // Delivery days are only checked for presence here.
                if (edd.isEmpty()) {
                    txtinledd.setError("Enter Expected Delivery Days");
                    txtEDD.requestFocus();
                    return false;
                } else {
                    txtinledd.setErrorEnabled(false);
                }
            }
            if (purCode.equals("01960")) {
                Log.d("Order Booking", style);
                arr_prod.add("");
                arr_pid.add(pid);
                arr_stype.add("");
                arr_qty.add(mtrs);
                arr_rate.add(rate);
                arr_edd.add(edd);
                arr_rem.add("");
                arr_garments.add("0");
                arr_hanger.add("0");
            } else if (purCode.equals("01958")) {
                arr_prod.add("");
                arr_pid.add(pid);
                arr_stype.add("");
                arr_qty.add(mtrs);
                arr_rate.add("0");
                arr_edd.add("0");
                arr_rem.add("");
                arr_garments.add("0");
                arr_hanger.add("0");
            } else if (purCode.equals("01963")) {
                Log.d("Stock Sales", style);
                arr_prod.add("");
                arr_pid.add(pid);
                arr_stype.add("");
                arr_qty.add(mtrs);
                arr_rate.add(rate);
                arr_edd.add("0");
                arr_rem.add("");
                arr_garments.add("0");
                arr_hanger.add("0");
            } else if (purCode.equals("01964")) {
                arr_prod.add("");
                arr_pid.add(pid);
                arr_stype.add("");
                arr_qty.add(mtrs);
                arr_rate.add("0");
                arr_edd.add(edd);
                arr_rem.add("");
                arr_garments.add("0");
                arr_hanger.add("0");
            } else if (purCode.equals("01970")) {
                arr_prod.add("");
                arr_pid.add(pid);
                arr_stype.add("");
                arr_qty.add("0");
                arr_rate.add("0");
                arr_edd.add("0");
                arr_rem.add("");
                arr_garments.add("0");
                arr_hanger.add("0");
            } else if (purCode.equals("02007")) {
                arr_prod.add("");
                arr_pid.add(pid);
                arr_stype.add("");
                arr_qty.add("0");
                arr_rate.add("0");
                arr_edd.add("0");
                arr_rem.add("");
                arr_garments.add("0");
                arr_hanger.add("0");
            } else if (purCode.equals("01988")) {

                arr_prod.add("");
                arr_pid.add(pid);
                arr_stype.add("");
                arr_qty.add("0");
                arr_rate.add(rate);
                arr_edd.add("0");
                arr_rem.add("");
                arr_garments.add("0");
                arr_hanger.add("0");
            } else {
                arr_prod.add("");
                arr_pid.add("");
                arr_stype.add("");
                arr_qty.add("0");
                arr_rate.add("0");
                arr_edd.add("0");
                arr_rem.add("");
                arr_garments.add("0");
                arr_hanger.add("0");
            }
            Log.d("Check Fill Array Values", "11");
        }
        return true;
    }

    /**
     * Fabric counterpart of the row check. It identifies rows by style name rather than product
     * id, so pid stays empty throughout, and it also carries sample type, remarks and the
     * hanger/garment flags. As in the non-Fabric check, the lists are cleared first and a false
     * result leaves them holding only the rows before the failing one.
     */
    public boolean CheckFillArrayValuesFabric() {
        String strPurId = sprPurpose.getText().toString().trim();
        int pur = arrPurpose.indexOf(strPurId);
        String purCode = arrPurposeCode.get(pur);
        arr_prod.clear();
        arr_pid.clear();
        arr_stype.clear();
        arr_qty.clear();
        arr_rate.clear();
        arr_edd.clear();
        arr_rem.clear();
        arr_hanger.clear();
        arr_garments.clear();

        for (int i = 0; i < linearLayoutForm.getChildCount(); i++) {

            LinearLayout linearLayout1 = (LinearLayout) linearLayoutForm.getChildAt(i);

            TextInputLayout txtinlstyle = (TextInputLayout) linearLayout1.findViewById(R.id.input_layout_style);
            TextInputLayout txtinlmtrs = (TextInputLayout) linearLayout1.findViewById(R.id.input_layout_mtrs);
            TextInputLayout txtinlrate = (TextInputLayout) linearLayout1.findViewById(R.id.input_layout_rate);
            TextInputLayout txtinledd = (TextInputLayout) linearLayout1.findViewById(R.id.input_layout_EDD);
            TextInputLayout txtinlremark = (TextInputLayout) linearLayout1.findViewById(R.id.input_layout_remarks);

            String style, stype, mtrs, rate, edd, rem;

            AutoCompleteTextView txtStyle = (AutoCompleteTextView) linearLayout1.findViewById(R.id.txtStyle);
            style = (txtStyle).getText().toString().trim();

            MaterialBetterSpinner sprSType = (MaterialBetterSpinner) linearLayout1.findViewById(R.id.sprSType);
            stype = (sprSType).getText().toString().trim();

            TextInputEditText txtMtrs = (TextInputEditText) linearLayout1.findViewById(R.id.txtMtrs);
            mtrs = (txtMtrs).getText().toString().trim();

            TextInputEditText txtRate = (TextInputEditText) linearLayout1.findViewById(R.id.txtRate);
            rate = (txtRate).getText().toString().trim();

            TextInputEditText txtEDD = (TextInputEditText) linearLayout1.findViewById(R.id.txtEDD);
            edd = (txtEDD).getText().toString().trim();

            TextInputEditText txtRemarks = (TextInputEditText) linearLayout1.findViewById(R.id.txtRemarks);
            rem = txtRemarks.getText().toString().trim();

            CheckBox chkHanger = (CheckBox) linearLayout1.findViewById(R.id.chkHanger);
            CheckBox chkGarment = (CheckBox) linearLayout1.findViewById(R.id.chkGarment);
            String hanger = "0", garments = "0", pid;

            if (chkHanger.isChecked()) {
                hanger = "1";
            }
            if (chkGarment.isChecked()) {
                garments = "1";
            }
            pid = "";

            if (purCode.equals("01960") || // Order Booking
                    purCode.equals("01963") || // Stock Sales
                    purCode.equals("01964") ||
                    purCode.equals("01988") ||
                    purCode.equals("01965") ||
                    purCode.equals("01970") ||
                    purCode.equals("02007") ||
                    purCode.equals("02064") ||
                    purCode.equals("01976")) { //Yardage Request

                if (style.isEmpty()) {
                    txtinlstyle.setError("Enter Style");
                    txtStyle.requestFocus();
                    return false;
                } else if (arrStyle.indexOf(txtStyle.getText().toString().trim()) == -1) {
                    txtinlstyle.setError("Invalid Style");
                    txtStyle.requestFocus();
                    return false;
                } else if (arr_prod.size() > 0 && arr_prod.indexOf(txtStyle.getText().toString().trim()) != -1) {
                    txtinlstyle.setError("Duplicate Style");
                    txtStyle.requestFocus();
                    return false;
                } else {
                    txtinlstyle.setErrorEnabled(false);
                }

            }
            if (purCode.equals("01958")) {

                if (style.isEmpty()) {
                    txtinlstyle.setError("Enter Style");
                    txtStyle.requestFocus();
                    return false;
                } else if (arrStyle.indexOf(txtStyle.getText().toString().trim()) == -1) {
                    txtinlstyle.setError("Invalid Style");
                    txtStyle.requestFocus();
                    return false;
                } else if (arr_prod.size() > 0 && arr_prod.indexOf(txtStyle.getText().toString().trim()) != -1) {
                    txtinlstyle.setError("Duplicate Style");
                    txtStyle.requestFocus();
                    return false;
                } else if (stype.isEmpty()) {
                    sprSType.setError("Select Sample Type");
                    sprSType.requestFocus();
                    return false;
                } else if (stype.equals("Y")) {
                    sprSType.setError("Invalid Sample Type");
                    sprSType.requestFocus();
                    return false;
                } else if (mtrs.isEmpty()) {
                    txtinlmtrs.setError("Enter Qty");
                    txtMtrs.requestFocus();
                    return false;
                } else if (Double.parseDouble(mtrs) <= 0) {
                    txtinlmtrs.setError("Invalid Qty");
                    txtMtrs.requestFocus();
                    return false;
                } else if (txtMtrs.getText().toString().trim().length() > 2) {

                    txtinlmtrs.setError("Invalid Qty");
                    txtMtrs.requestFocus();
                    return false;
                } else {
                    txtinlstyle.setErrorEnabled(false);
                }

            }

            if (purCode.equals("01960") || // Order Booking
                    purCode.equals("01964") ||
                    purCode.equals("01963")) {// Stock Sales

                if (mtrs.isEmpty()) {
                    txtinlmtrs.setError("Enter Meters");
                    txtMtrs.requestFocus();
                    return false;
                } else if (Double.parseDouble(mtrs) <= 0) {
                    txtinlmtrs.setError("Invalid Meters");
                    txtMtrs.requestFocus();
                    return false;
                } else {
                    txtinlmtrs.setErrorEnabled(false);
                }
            }

            if (purCode.equals("01976")) { //Yardage Request
                if (mtrs.isEmpty()) {
                    txtinlmtrs.setError("Enter Meters");
                    txtMtrs.requestFocus();
                    return false;
                } else if (Double.parseDouble(mtrs) <= 0 || Double.parseDouble(mtrs) > 50) {
                    txtinlmtrs.setError("Invalid Meters");
                    txtMtrs.requestFocus();
                    return false;
                } else {
                    txtinlmtrs.setErrorEnabled(false);
                }
            }
            if (purCode.equals("01960") || // Order Booking
                    purCode.equals("01963") || // Stock Sales
                    purCode.equals("01976") || //Yardage Request
                    purCode.equals("01988")) {

                if (rate.isEmpty()) {
                    txtinlrate.setError("Enter Rate");
                    txtRate.requestFocus();
                    return false;
                } else if (Integer.parseInt(rate) <= 0) {
                    txtinlrate.setError("Invalid Rate");
                    txtRate.requestFocus();
                    return false;
                } else {
                    txtinlrate.setErrorEnabled(false);
                }
            }

            if (purCode.equals("01964") ||
                    purCode.equals("01960")) {// Order Booking
                if (edd.isEmpty()) {
                    txtinledd.setError("Enter Expected Delivery Days");
                    txtEDD.requestFocus();
                    return false;
                } else {
                    txtinledd.setErrorEnabled(false);
                }
            }
            // Code 02064 needs the hanger box, the garment box or both; the error is shown on the
            // style field because the checkboxes have no error slot.
            if (purCode.equals("02064")) {
                if (hanger.equals("0") && garments.equals("0")) {
                    txtinlstyle.setError("Select either Hanger or Garment Sample");
                    txtStyle.requestFocus();
                    return false;
                } else {
                    txtinlstyle.setErrorEnabled(false);
                }
            }

            if (purCode.equals("01960")) {
                Log.d("Order Booking", style);
                arr_prod.add(style);
                arr_pid.add(pid);
                arr_stype.add("");
                arr_qty.add(mtrs);
                arr_rate.add(rate);
                arr_edd.add(edd);
                arr_rem.add("");
                arr_hanger.add("0");
                arr_garments.add("0");
            } else if (purCode.equals("01958")) {
                arr_prod.add(style);
                arr_pid.add(pid);
                arr_stype.add(stype);
                arr_qty.add(mtrs);
                arr_rate.add("0");
                arr_edd.add("0");
                arr_rem.add(rem);
                arr_hanger.add("0");
                arr_garments.add("0");
            } else if (purCode.equals("01976")) {
                Log.d("Yardage Request", style);
                arr_prod.add(style);
                arr_pid.add(pid);
                arr_stype.add("Y");
                arr_qty.add(mtrs);
                arr_rate.add(rate);
                arr_edd.add("0");
                arr_rem.add(rem);
                arr_hanger.add("0");
                arr_garments.add("0");
            } else if (purCode.equals("01963")) {
                Log.d("Stock Sales", style);
                arr_prod.add(style);
                arr_pid.add(pid);
                arr_stype.add("");
                arr_qty.add(mtrs);
                arr_rate.add(rate);
                arr_edd.add("0");
                arr_rem.add("");
                arr_hanger.add("0");
                arr_garments.add("0");
            } else if (purCode.equals("01964")) {
                arr_prod.add(style);
                arr_pid.add(pid);
                arr_stype.add("");
                arr_qty.add(mtrs);
                arr_rate.add("0");
                arr_edd.add(edd);
                arr_rem.add("");
                arr_hanger.add("0");
                arr_garments.add("0");
            } else if (purCode.equals("01970")) {
                arr_prod.add(style);
                arr_pid.add(pid);
                arr_stype.add("");
                arr_qty.add("0");
                arr_rate.add("0");
                arr_edd.add("0");
                arr_rem.add("");
                arr_hanger.add("0");
                arr_garments.add("0");
            } else if (purCode.equals("02007")) {
                arr_prod.add(style);
                arr_pid.add(pid);
                arr_stype.add("");
                arr_qty.add("0");
                arr_rate.add("0");
                arr_edd.add("0");
                arr_rem.add("");
                arr_hanger.add("0");
                arr_garments.add("0");
            } else if (purCode.equals("02064")) {
                arr_prod.add(style);
                arr_pid.add(pid);
                arr_stype.add("");
                arr_qty.add("0");
                arr_rate.add("0");
                arr_edd.add("0");
                arr_rem.add("");
                arr_hanger.add(hanger);
                arr_garments.add(garments);
            } else if (purCode.equals("01965")) {
                arr_prod.add(style);
                arr_pid.add(pid);
                arr_stype.add("");
                arr_qty.add("0");
                arr_rate.add(rate);
                arr_edd.add("0");
                arr_rem.add("");
                arr_hanger.add("0");
                arr_garments.add("0");
            } else if (purCode.equals("01988")) {

                arr_prod.add(style);
                arr_pid.add(pid);
                arr_stype.add("");
                arr_qty.add("0");
                arr_rate.add(rate);
                arr_edd.add("0");
                arr_rem.add("");
                arr_hanger.add("0");
                arr_garments.add("0");
            } else {
                arr_prod.add("");
                arr_pid.add("");
                arr_stype.add("");
                arr_qty.add("0");
                arr_rate.add("0");
                arr_edd.add("0");
                arr_rem.add("");
                arr_hanger.add("0");
                arr_garments.add("0");
            }
        }
        return true;
    }

    /**
     * Resets the header fields to their new-entry defaults, dismisses the progress dialog, and
     * removes every row. Visibilities are set explicitly instead of relying on the toggle
     * listener. The purpose and channel text and the arr_* lists are left as they are, and any
     * exception is logged and swallowed.
     */
    private void ClearAll() {
        try{

        dtpDate.setText(dateFormatter.format(newDate.getTime()));
        dtpFTime.setText("");
        txtDuration.setText("");
        lseNew.setOn(false);
        SelID = "0";
        inputLayoutParty.setVisibility(View.VISIBLE);
        inputLayoutNewParty.setVisibility(View.GONE);
        sprChannel.setVisibility(View.INVISIBLE);
        txtDeliveryAt.setText("");
        txtEmail.setText("");
        chkTechLabel.setChecked(false);
        txtParty.setText("");
        txtNewParty.setText("");
        txtCity.setText("");
        txtCP.setText("");
        txtCN.setText("");
        sprMode.setText("");
        sprGrade.setText("");
        prgMDialog.dismiss();
        txtNFD.setText("");
        txtAgenda.setText("");
        deleteProducts();
        addProduct_count = 0;
        imgAddStyle.setVisibility(View.GONE);
        Log.d("Clear ","imgAddStyle");
        }catch(Exception e){
            Log.d("Exception ",e.getMessage());

        }
    }


    /**
     * Shows a long snackbar on the activity's content view with amber, upper-case text.
     */
    public void showSnackbar(String msg) {
        final Snackbar snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), msg, Snackbar.LENGTH_LONG);
        snackbar.show();
        TextView tv = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
        tv.setTextColor(Color.rgb(255, 193, 7));
        tv.setAllCaps(true);
        snackbar.show();
    }

    /**
     * Asks the input method manager to hide the soft keyboard through several form fields' window
     * tokens.
     */
    private void HideKeyBoard() {

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(txtParty.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(dtpDate.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(txtCity.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(txtCP.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(txtCN.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(txtAgenda.getWindowToken(), 0);

    }

    /**
     * Sends the create request built in mmurl. The response's "MM" array is read for "msg", which
     * is shown to the user, and "err"; with several entries the last one wins. Only an "err" of
     * "0" moves on to clearing the form or navigating.
     */
    @SuppressWarnings("unchecked")
    private class CreateMM extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d("Create URL ", mmurl);
            prgMDialog.setMessage("Sending Request ..... ");
            prgMDialog.show();

        }

        @Override
        protected Void doInBackground(Void... args) {
            // Resetting msg means a network or parse failure leaves it empty, so no earlier
            // success can trigger navigation.
            msg = "";

            try {

                String response = new ServiceHandler().makeServiceCall(mmurl, ServiceHandler.GET);
                if (response != null) {
                    try {
                        JSONObject jsonObj = new JSONObject(response);
                        SOMsg = jsonObj.getJSONArray("MM");


                        for (int i = 0; i < SOMsg.length(); i++) {

                            JSONObject c = SOMsg.getJSONObject(i);

                            ErrMsg = c.getString("msg");
                            msg = c.getString("err");


                        }

                    } catch (JSONException e) {
                        ErrMsg = "Error 1: " + e.getMessage();
                    }

                } else {
                    // A null response from makeServiceCall is reported as a connection problem.
                    ErrMsg = "Check Internet Connection";

                }
            } catch (Exception e) {
                ErrMsg = "Error 2: " + e.getMessage();
            }

            return null;
        }


        @Override
        protected void onPostExecute(Void args) {
            super.onPostExecute(args);
            prgMDialog.dismiss();
            showSnackbar(ErrMsg);
            Log.d("Msg : ", ErrMsg);
            if("0".equals(msg)) {
                Log.d("Msg : ", "11");

                // When the row count equals the maximum, the user can keep the header and
                // continue. "Yes" switches to new-entry mode, drops the proceed style and document
                // number, and leaves a single blank row. "No" clears and navigates like the normal
                // path.
                if (addProduct_count == MaxStyleEntries) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getActivity().getTitle());
                    builder.setIcon(R.mipmap.ic_launcher);
                    builder.setMessage("Proceed with Same Terms?");
                    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            EditActivity = "0";
                            ProceedStyle = "";
                            IsoDocNo = "";
                            deleteProducts();
                            addProduct_count = 0;
                            addNewProduct();
                        }
                    });

                    builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            ClearAll();
                            if (EditActivity.equals("1")) {
                                ViewActivity fragment = new ViewActivity();
                                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                                fragmentManager.beginTransaction().replace(R.id.flContent, fragment).commit();
                                Log.d("Msg : ", "3");
                            }
                            if (EditActivity.equals("2") || EditActivity.equals("3")) {
                                Home fragment = new Home();
                                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                                fragmentManager.beginTransaction().replace(R.id.flContent, fragment).commit();
                                Log.d("Msg : ", "3");
                            }
                            dialog.dismiss();
                        }
                    });

                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    // ClearAll runs before the mode check; mode "1" returns to the activity list,
                    // modes "2" and "3" go Home, and any other mode stays on the emptied form.
                    ClearAll();
                    if (EditActivity.equals("1")) {
                        ViewActivity fragment = new ViewActivity();
                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        fragmentManager.beginTransaction().replace(R.id.flContent, fragment).commit();
                        Log.d("Msg : ", "3");
                    }
                    if (EditActivity.equals("2") || EditActivity.equals("3")) {
                        Home fragment = new Home();
                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        fragmentManager.beginTransaction().replace(R.id.flContent, fragment).commit();
                        Log.d("Msg : ", "3");
                    }
                }


                Log.d("Msg : ", EditActivity);
            }

        }

    }

    /**
     * Fetches a stored activity and loads it into the form. The header array "H" fills the str*
     * fields, with the last element winning, and each entry of the detail array "D" appends one
     * element to every arr_* list. onPostExecute then applies the values and rebuilds the rows.
     */
    @SuppressWarnings("unchecked")
    private class getActivityforEditing extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Appends to the editurl field itself. DeviceID is added without URL encoding, and the
            // space replacement below is the only escaping it receives.
            editurl = editurl + DeviceID;

            try {

                url = editurl;

                url = url + "&task=" + isTask;
                url = url + "&isodocno=" + URLEncoder.encode(IsoDocNo, "UTF-8");
                url = url + "&style=" + URLEncoder.encode(ProceedStyle, "UTF-8");
                // Turns the '+' that URLEncoder writes for a space into %20, as the create URL
                // does.
                url = url.replace("+", "%20");
                editurl = url;

                Log.d("Edit URL", url);

            } catch (Exception e) {
                Toast.makeText(getActivity(), "Wrong Entry (URL)...", Toast.LENGTH_SHORT).show();
            }
            editurl = editurl.replace(" ", "%20");
            Log.d("forEditing  : ", editurl);

            prgMDialog.setMessage("Fetching Request ..... ");
            prgMDialog.show();

            // "Clear" works as a no-error marker: the background step overwrites it only on
            // failure, and onPostExecute fills the form only while it is unchanged.
            ErrMsg = "Clear";

        }

        @Override
        protected Void doInBackground(Void... args) {

            try {

                String response = new ServiceHandler().makeServiceCall(editurl, ServiceHandler.GET);
                if (response != null) {
                    try {
                        JSONObject jsonObj = new JSONObject(response);
                        Log.d("In Background  : ", "1");

                        JSONObject MM = jsonObj.getJSONObject("MM");
                        Log.d("In Background  : ", "2");

                        MMH = MM.getJSONArray("H");

                        Log.d("In Background  : ", "3");

                        for (int i = 0; i < MMH.length(); i++) {

                            JSONObject c = MMH.getJSONObject(i);
                            strmdate = c.getString("mdate");
                            strftime = c.getString("ftime");
                            strduration = c.getString("duration");
                            stragenda = c.getString("agenda");
                            strparty = c.getString("party");
                            strcity = c.getString("city");
                            strcp = c.getString("cp");
                            strcn = c.getString("cn");
                            strda = c.getString("da");
                            stremail = c.getString("email");
                            strtl = c.getString("tl");
                            // The "new" flag is read as a JSON boolean and kept as the text "true"
                            // or "false", which onPostExecute compares against "true".
                            strnew = String.valueOf(c.getBoolean("new"));
                            strpur = c.getString("pur");
                            strmode = c.getString("mode");
                            strnfd = c.getString("nfd");
                            strcha = c.getString("cha");



                        }

                        MMD = MM.getJSONArray("D");
                        Log.d("In Background  : ", "2");

                        for (int i = 0; i < MMD.length(); i++) {

                            JSONObject c = MMD.getJSONObject(i);
                            // Rows are appended to the existing lists. In a freshly created
                            // fragment these lists are still empty, so each list ends up with one
                            // entry per detail row.
                            arr_prod.add(c.getString("style"));
                            arr_pid.add(c.getString("pid"));
                            arr_stype.add(c.getString("st"));
                            arr_qty.add(c.getString("mtrs"));
                            arr_rate.add(c.getString("rate"));
                            arr_edd.add(c.getString("edd"));
                            arr_rem.add(c.getString("rem"));
                            arr_hanger.add(c.getString("hang"));
                            arr_garments.add(c.getString("garm"));
                            // Grade comes from the detail rows, and the last row read sets it.
                            strgrade = c.getString("grade");

                        }

                    } catch (JSONException e) {
                        ErrMsg = "Error 1: " + e.getMessage();
                    }

                } else {
                    ErrMsg = "Check Internet Connection";

                }
            } catch (Exception e) {
                ErrMsg = "Error 2: " + e.getMessage();
            }

            return null;
        }


        @Override
        protected void onPostExecute(Void args) {
            Log.d("Error ", ErrMsg);

            super.onPostExecute(args);
            // On any recorded error, the form is left untouched and only the message is shown.
            if (!ErrMsg.equals("Clear")) {
                prgMDialog.dismiss();
                showSnackbar(ErrMsg);
                return;
            }
            txtAgenda.setText(stragenda);

            Log.d("Msg : ", "1111");
            Log.d("party : ", strparty);
            Log.d("Tech Label : ", strtl);

            // A new party fills the free-text field and turns the toggle on. The channel spinner
            // appears only for Fabric, the only commodity whose channel text is restored below.
            if (strnew.equals("true")) {
                txtNewParty.setText(strparty);
                lseNew.setOn(true);
                SelID = "1";
                inputLayoutNewParty.setVisibility(View.VISIBLE);
                inputLayoutParty.setVisibility(View.GONE);
                if (Commodity.equals("Fabric")) {
                    sprChannel.setVisibility(View.VISIBLE);
                } else {
                    sprChannel.setVisibility(View.INVISIBLE);
                }

            } else {
                txtParty.setText(strparty);
                lseNew.setOn(false);
                SelID = "0";
                inputLayoutParty.setVisibility(View.VISIBLE);
                inputLayoutNewParty.setVisibility(View.GONE);
                sprChannel.setVisibility(View.INVISIBLE);
            }
            if (Commodity.equals("Fabric")) {
                sprChannel.setText(strcha);
            }
            txtCity.setText(strcity);

            txtCP.setText(strcp);
            txtCN.setText(strcn);
            txtDeliveryAt.setText(strda);
            txtEmail.setText(stremail);
            if (strtl.equals("1")) {
                chkTechLabel.setChecked(true);
            } else {
                chkTechLabel.setChecked(false);
            }
            sprMode.setText(strmode);
            sprGrade.setText(strgrade);
            // Setting the purpose text fires the purpose watcher, which lays out rows and adds a
            // first row if none exists; the count reset and fill call below then replace that row
            // with the fetched ones.
            sprPurpose.setText(strpur);
            Log.d("Msg : ", "3333");
            txtNFD.setText(strnfd);
            // Reset to zero so the fill method's addNewProduct calls start from a clean count
            // after deleteProducts empties the container.
            addProduct_count = 0;
            Log.d("Msg : ", Commodity);
            if (Commodity.equals("Fabric")) {
                FillValuesFabric();
            } else {
                FillValues();
            }
            // Modes "2" and "3" use the fetched record as a template: date goes back to today, and
            // time, duration, agenda and NFD are cleared for a fresh entry. Mode "1" restores the
            // stored date, time and duration.
            if (EditActivity.equals("2") || EditActivity.equals("3")) {
                dtpDate.setText(dateFormatter.format(newDate.getTime()));
                dtpFTime.setText("");
                txtDuration.setText("");
                txtAgenda.setText("");
                txtNFD.setText("");
            } else {
                dtpDate.setText(strmdate);
                dtpFTime.setText(strftime);
                txtDuration.setText(strduration);
            }
            prgMDialog.dismiss();
            Log.d("Msg : ", "End Post Execute");


        }

    }

}
