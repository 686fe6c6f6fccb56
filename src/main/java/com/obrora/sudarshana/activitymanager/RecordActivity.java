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
 * All form state lives in fields, so the listeners, the validators and both AsyncTasks read and
 * write the same values; onCreateView rebuilds this state from the fragment arguments and the
 * application object each time the view is created.
 */
public class RecordActivity extends Fragment {
    /**
     * Request code sent with the contact-picker intent. onActivityResult does not compare it; it
     * tells the contact result apart through strAction being "CON". The permission request also
     * uses 50, but permission results arrive in a separate callback.
     */
    private final int PICK_CONTACT = 50;
    /**
     * Request code for the barcode scanner; onActivityResult reads a barcode only when the result
     * carries this code and non-null data, and strAction is not "CON".
     */
    private static final int BARCODE_READER_ACTIVITY_REQUEST = 1208;
    private String PICK_SCAN = "0";
    /**
     * Records which external activity was launched last: "CON" before the contact picker and
     * "SCAN" before the barcode reader, so onActivityResult can route the result to the right
     * field.
     */
    String strAction = "";

    /**
     * Header values as loaded by getActivityforEditing; its onPostExecute copies them into the
     * widgets. CreateMM() declares locals with most of these names, so building a request reads
     * the widgets, never these loaded copies.
     */
    String url,strmdate,strftime,strduration,stragenda,strparty,strcity,strcp,strcn,strda,stremail,strtl,strnew,strpur,strmode,strnfd,strcha,strgrade,Commodity;
    /**
     * DeviceID and User come from the application object and EditActivity/IsoDocNo/ProceedStyle
     * from the arguments. SelID is "1" while the new-party field is active and "0" for an existing
     * party. ErrMsg and msg carry server results from doInBackground to onPostExecute, and mmurl
     * holds the finished create URL between confirmation and sending.
     */
    String DeviceID,User,EditActivity,IsoDocNo,ProceedStyle,SelID,mmurl,ErrMsg,msg,isTask,PHPPage;
    /**
     * Base request URLs built in onCreateView from the PHPPage name; editurl is extended in place
     * with device id, task, document number and style just before the load request goes out.
     */
    private String createurl,editurl;
    /**
     * Header ("H") and detail ("D") arrays of the last load response; the header loop overwrites
     * the same fields on each element, so only the final H element's values survive.
     */
    JSONArray MMH = null,MMD = null;
    /**
     * One non-cancelable progress dialog shared by both AsyncTasks; it is shown in their
     * onPreExecute and dismissed in their onPostExecute, in ClearAll and in onDestroy.
     */
    ProgressDialog prgMDialog;
    String blockCharacters;
    EditText dtpDate, dtpFTime, txtDuration, txtCity, txtCP, txtCN, txtDeliveryAt, txtEmail, txtAgenda, txtNewParty, txtNFD;
    AutoCompleteTextView txtParty,txtScannedProduct;
    /**
     * Earliest date a new record may use: onCreateView moves it six days before today, and the
     * date picker uses it as the minimum unless a template load supplies its own date.
     */
    final Calendar mminDate = Calendar.getInstance();
    /**
     * Response array of the create request; the last element's "msg" and "err" values end up in
     * ErrMsg and msg.
     */
    JSONArray SOMsg = null;
    ImageButton imgAddStyle, imgPhoneBook;
    CheckBox chkTechLabel,chkHanger,chkGarment;
    /**
     * Text-based dropdowns: their selection is read back as display text and turned into a code
     * through the matching parallel code list.
     */
    MaterialBetterSpinner sprChannel, sprMode,sprPurpose,sprGrade;
    /**
     * Upper bound on product rows, read from the application object. The add-row button refuses to
     * add rows at this count, and the create task's success path compares the row count against it
     * to decide whether to offer a same-terms restart.
     */
    private int MaxStyleEntries;
    /**
     * Container of the inflated product rows; every row routine walks its children by index, so
     * child order is the row order sent to the server and the index into the nine row lists.
     */
    private LinearLayout linearLayoutForm;
    ArrayAdapter<String> adapter;
    TextInputLayout inputLayoutDate, inputLayoutFromTime, inputlayoutDuration, inputLayoutParty, inputLayoutNewParty, inputLayoutCity,inputlayoutNFD,inputlayoutDeliveryAt,inputlayoutTL,inputlayoutEmail;

    TextInputLayout inputLayoutCP, inputLayoutCN,inputLayoutAgenda;
    LabeledSwitch lseNew;
    RelativeLayout btnCreate, btnCancel;
    //Date
    private SimpleDateFormat dateFormatter;
    /**
     * newDate holds today's date from onCreateView and is what ClearAll and template reloads put
     * back into the date field; minDate is rebuilt from a loaded record's date each time the
     * picker opens in template modes.
     */
    Calendar minDate, newDate;
    /**
     * Lookup lists, replaced in onCreateView by the application object's copies. The pairs
     * arreChannel/arreChannelCode, arrPurpose/arrPurposeCode, arrStyle/arrPID and arrParty/arrCity
     * are parallel, so the index of a display text in the first list gives its code or partner
     * value in the second.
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
    /**
     * addProduct_count tracks the number of product rows on screen: addNewProduct increments it, a
     * row's remove button decrements it, deleteProducts resets it, and the purpose refresh adds a
     * first row when it is zero.
     */
    Integer saveFlag,addProduct_count = 0;
    /**
     * Nine index-aligned row lists. CheckFillArrayValues* clear them and refill them from the
     * rows, appending exactly one entry to each list per row; getActivityforEditing appends server
     * rows; CreateMM() joins each list into one parameter.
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
     * Only logs and calls the base class; all setup happens in onCreateView, which needs the
     * arguments and the inflated views.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("OnCreate :", "Test");
        super.onCreate(savedInstanceState);
    }
    /**
     * Dismisses the shared progress dialog before teardown so it does not stay attached to the
     * activity window after the fragment is gone.
     */
    @Override
    public void onDestroy() {
        Log.d("Destroy ", "Record Activity");
        prgMDialog.dismiss();
        super.onDestroy();
    }


    /**
     * Builds the form in a fixed order: read arguments and application data, bind header widgets
     * and listeners, bind the purpose dropdown and its watcher, start the record load for modes
     * "1" to "3", then wire the create, cancel and add-row buttons. Returns the inflated layout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_meeting, container, false);
        // Forces portrait on the host activity for as long as this screen runs.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // The equals calls below read EditActivity directly, and IsoDocNo is later URL-encoded
        // into both requests, so both arguments are expected to be present.
        EditActivity = getArguments().getString("EditActivity");
        IsoDocNo = getArguments().getString("IsoDocNo");

        // Mode "2" carries a style to proceed with; when it is non-empty, the purpose adapter,
        // validate and both refresh routines restrict the purpose choices and forbid adding rows.
        if (EditActivity.equals("2")) {
            ProceedStyle = getArguments().getString("Style");
        }
        else {
            ProceedStyle = "";
        }

        // Mode "3" is sent as task=1 on both the load and the create request; every other mode
        // sends task=0.
        if (EditActivity.equals("3")) {
            isTask = "1";
        }
        else {
            isTask = "0";
        }

        // The application context is cast to Globals, which supplies the user identity, all
        // dropdown source lists, the commodity that picks the row layout, the row limit and the
        // server page name.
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
        // Both URLs hit the same server page and differ only in the flag parameter; the load URL
        // ends with "deviceid=" so the device id can be appended directly in onPreExecute.
        createurl = "https://activity-server.example/ActivityManager/" + PHPPage + "?flag=CreateMM";
        editurl = "https://activity-server.example/ActivityManager/" + PHPPage + "?flag=getActivityforIsoDocNo&deviceid=";

        Log.d("MaxStyleEntries : ", String.valueOf(MaxStyleEntries));

        // Built once per view and non-cancelable, so the user cannot dismiss it while a request is
        // running.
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
        // Purpose-dependent header fields start hidden; the refresh routines show next-followup
        // days, delivery-at, e-mail and tech-label fields only for the purpose codes that need
        // them.
        inputlayoutNFD.setVisibility(View.GONE);

        inputlayoutDeliveryAt = (TextInputLayout) view.findViewById(R.id.input_layout_DeliveryAt);
        inputlayoutTL = (TextInputLayout) view.findViewById(R.id.input_layout_tlabel);
        inputlayoutEmail =(TextInputLayout) view.findViewById(R.id.input_layout_Email);

        inputlayoutDeliveryAt.setVisibility(View.GONE);
        inputlayoutEmail.setVisibility(View.GONE);
        inputlayoutTL.setVisibility(View.GONE);

        // Default is an existing party; the toggle listener, ClearAll and the load task keep SelID
        // in step with which party field is visible.
        SelID = "0";
        try {

            lseNew = (LabeledSwitch) view.findViewById(R.id.lseNew);
            //common to both add and edit ;
            lseNew.setOnToggledListener(new OnToggledListener() {
                @Override
                public void onSwitched(LabeledSwitch toggleableView, boolean isOn) {
                    // Switching on swaps the existing-party autocomplete for the free-text
                    // new-party field and shows the channel dropdown, because validate and
                    // CreateMM() need a channel only when SelID is "1". sprChannel is bound after
                    // this listener is set, and the listener only reads it on a toggle after
                    // setup.
                    if (isOn) {
                        SelID = "1";
                        inputLayoutNewParty.setVisibility(View.VISIBLE);
                        inputLayoutParty.setVisibility(View.GONE);
                        sprChannel.setVisibility(View.VISIBLE);
                    } else {
                        SelID = "0";
                        inputLayoutParty.setVisibility(View.VISIBLE);
                        inputLayoutNewParty.setVisibility(View.GONE);
                        // INVISIBLE rather than GONE keeps the channel dropdown's space in the
                        // layout, so toggling does not shift the fields below.
                        sprChannel.setVisibility(View.INVISIBLE);

                    }
                }
            });
        } catch (Exception e) {
            Log.d("Error : ", e.getMessage());
        }

        sprChannel = (MaterialBetterSpinner) view.findViewById(R.id.spreChannel);

        // Channel adapter with every item enabled and the default drop-down look; the chosen text
        // is mapped back to a channel code in CreateMM().
        adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line, arreChannel) {
            @Override
            public boolean isEnabled(int position) {
                return true;
            }

            @Override
            public View getDropDownView(int position, View convertView,
                                        ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                TextView tv = (TextView) view;
                return view;
            }
        };
        sprChannel.setAdapter(adapter);
        sprChannel.setVisibility(View.INVISIBLE);

        txtParty = (AutoCompleteTextView) view.findViewById(R.id.txtParty);
        ArrayAdapter<String> adapterParty = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, arrParty);
        txtParty.setAdapter(adapterParty);
        // A threshold of 1 starts party suggestions after the first typed character.
        txtParty.setThreshold(1);

        // Picking a suggestion also fills the city: arrCity is parallel to arrParty, so the
        // party's index selects its city. For example, a party at index 4 of arrParty puts
        // arrCity.get(4) into the city field.
        txtParty.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String txt = (String)parent.getItemAtPosition(position);
                txtParty.setText(txt);
                txtCity.setText(arrCity.get(arrParty.indexOf(txt)));
            }
        });
        txtNewParty = (EditText) view.findViewById(R.id.txtNewParty);

        inputLayoutNewParty.setVisibility(View.GONE);

        txtCity = (EditText) view.findViewById(R.id.txtCity);
        txtCP = (EditText) view.findViewById(R.id.txtCP);
        txtCN = (EditText) view.findViewById(R.id.txtCN);
        txtDeliveryAt = (EditText) view.findViewById(R.id.txtDeliveryAt);
        txtEmail = (EditText) view.findViewById(R.id.txtEmail);
        chkTechLabel = (CheckBox) view.findViewById(R.id.chkTechLabel);

        // Asks for contacts and camera access while the form is built, since the phone-book button
        // and the row scan buttons launch activities that use them.
        EnableRuntimePermission();
        imgPhoneBook = (ImageButton) view.findViewById(R.id.imgPhoneBook);
        // Launches the system contact picker; onActivityResult puts the chosen contact's name and
        // phone number into the contact-person and contact-number fields.
        imgPhoneBook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                strAction="CON";
                Intent i = new Intent(Intent.ACTION_PICK,ContactsContract.Contacts.CONTENT_URI);
                startActivityForResult(i, PICK_CONTACT);
            }
        });
        txtAgenda = (EditText) view.findViewById(R.id.txtAgenda);
        saveFlag = 1;
        // dd-MM-yyyy is the format the date field shows and sends; the picker code below also
        // parses a loaded date by fixed character positions in this format.
        dateFormatter = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
        linearLayoutForm = (LinearLayout) view.findViewById(R.id.product_layout);
        dtpDate = (EditText) view.findViewById(R.id.dtpDate);
        // TYPE_NULL keeps the soft keyboard away, so the field is filled only through the date
        // picker.
        dtpDate.setInputType(InputType.TYPE_NULL);

        Calendar newCalendar = Calendar.getInstance();
        Log.d("Time", "1");
        // mminDate becomes today minus six days, so new records may be dated at most six days
        // back.
        mminDate.add(Calendar.DATE, -6);
        int year = newCalendar.get(Calendar.YEAR);
        int month = newCalendar.get(Calendar.MONTH);
        int day = newCalendar.get(Calendar.DAY_OF_MONTH);
        Log.d("Current Month", String.valueOf(month));

        // newDate keeps today's year, month and day; only the formatted date is used, so its time
        // of day does not matter.
        newDate = Calendar.getInstance();
        newDate.set(year, month, day);
        Log.d("Time", "2");
        dtpDate.setText(dateFormatter.format(newDate.getTime()));
        //dtpDate
        dtpDate.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Opens the picker on finger lift only, and returning true consumes every touch so
                // the field never takes typed input. The picker is capped at the current moment;
                // its floor is the loaded record's date in template modes and six days ago
                // otherwise.
                if (MotionEvent.ACTION_UP == event.getAction()) {

                    Calendar newCalendar = Calendar.getInstance();
                    int year = newCalendar.get(Calendar.YEAR);
                    int month = newCalendar.get(Calendar.MONTH);
                    int day = newCalendar.get(Calendar.DAY_OF_MONTH);
                    DatePickerDialog dialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {

                            Calendar newDate = Calendar.getInstance();
                            newDate.set(year, month, dayOfMonth);
                            dtpDate.setText(dateFormatter.format(newDate.getTime()));
                        }
                    }, year, month, day);
                    dialog.setTitle("Select date");
                    dialog.getDatePicker().setMaxDate(System.currentTimeMillis());
                    // strmdate is filled by getActivityforEditing, so the record's date becomes
                    // the floor only once the load has finished; before that it is null and the
                    // six-day floor applies.
                    if ((EditActivity.equals("2") || EditActivity.equals("3")) && strmdate != null) {
                        int mDay, mMonth, mYear;
                        // Fixed positions of dd-MM-yyyy: characters 0-1 are the day, 3-4 the month
                        // and 6-9 the year. Calendar months are zero-based, so a month field of
                        // "03" becomes 2.
                        mDay = Integer.valueOf(strmdate.substring(0, 2));
                        mMonth = Integer.valueOf(strmdate.substring(3, 5)) - 1;
                        mYear = Integer.valueOf(strmdate.substring(6, 10));

                        minDate = Calendar.getInstance();
                        minDate.set(mYear,mMonth, mDay);
                        dialog.getDatePicker().setMinDate(minDate.getTimeInMillis());
                    } else {
                        dialog.getDatePicker().setMinDate(mminDate.getTimeInMillis());
                    }
                    dialog.show();
                }
                return true;
            }
        });

        Log.d("Log : ", "2");

        dtpFTime = (EditText) view.findViewById(R.id.dtpFTime);
        // Like the date field, the time field takes input only from its picker.
        dtpFTime.setInputType(InputType.TYPE_NULL);

        dtpFTime.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (MotionEvent.ACTION_UP == event.getAction()) {

                    Calendar mCurrentTime = Calendar.getInstance();
                    int hour = mCurrentTime.get(Calendar.HOUR_OF_DAY);
                    int minute = mCurrentTime.get(Calendar.MINUTE);
                    TimePickerDialog mTimePicker;
                    // Opens a 12-hour picker that starts at the current hour and minute.
                    mTimePicker = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                            int hr;
                            String AM_PM;

                            // Converts the picker's 24-hour value into a 12-hour label: hour 0
                            // becomes 12AM, 12 stays 12PM, 13 to 23 lose 12 and get PM, and 1 to
                            // 11 keep AM. Minutes are written as plain numbers, so 13:05 becomes
                            // "1:5PM".
                            if (selectedHour == 0) {
                                hr = selectedHour + 12;
                                AM_PM = "AM";
                            } else if (selectedHour == 12) {
                                hr = selectedHour;
                                AM_PM = "PM";
                            } else if (selectedHour > 12) {
                                hr = selectedHour - 12;
                                AM_PM = "PM";
                            } else {
                                hr = selectedHour;
                                AM_PM = "AM";
                            }
                            dtpFTime.setText(String.valueOf(hr) + ":" + String.valueOf(selectedMinute) + AM_PM);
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
        ArrayAdapter<String> arrayMode = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, arrMode);
        sprMode.setAdapter(arrayMode);
        String[] arrGrade;
        // Grade choices are fixed here; the grade dropdown stays hidden until the Fabric refresh
        // shows it for purpose code 01963.
        arrGrade = new String[] {"FIRST", "DOWN"};//Grade
        sprGrade = (MaterialBetterSpinner) view.findViewById(R.id.sprGrade);
        ArrayAdapter<String> arrayGrade = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line, arrGrade);
        sprGrade.setAdapter(arrayGrade);
        sprGrade.setVisibility(View.GONE);
        Log.d("Log : ", "After Grade");

        sprPurpose = (MaterialBetterSpinner) view.findViewById(R.id.sprPurpose);

        // Purpose adapter that, in mode "2" with a style to proceed, enables only codes 01963,
        // 01960 and 01959 and greys out the rest; in every other case all items are enabled and
        // drawn in black. validate repeats the same restriction on the final text.
        adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line, arrPurpose) {
            @Override
            public boolean isEnabled(int position) {

                if (EditActivity.equals("2")&& !ProceedStyle.equals("")) {
                    // position indexes the adapter's arrPurpose list, and arrPurposeCode is
                    // parallel to it, so the same position yields the item's code.
                    Log.d("Purpose Code", arrPurposeCode.get(position).toString());
                    if (arrPurposeCode.get(position).equals("01963") ||
                            arrPurposeCode.get(position).equals("01960")||
                            arrPurposeCode.get(position).equals("01959") ) {
                        Log.d("Purpose True", arrPurpose.get(position).toString());
                        return true;
                    } else {
                        Log.d("Purpose Code False", arrPurpose.get(position).toString());
                        return false;
                    }
                }
                return true;
            }
            @Override
            public View getDropDownView(int position, View convertView,
                                        ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                TextView tv = (TextView) view;
                if (EditActivity.equals("2")&& !ProceedStyle.equals("")) {
                    if (arrPurposeCode.get(position).equals("01963") ||
                            arrPurposeCode.get(position).equals("01960") ||
                            arrPurposeCode.get(position).equals("01959")) {
                        tv.setTextColor(Color.BLACK);
                    } else {
                        tv.setTextColor(Color.GRAY);
                    }
                }
                else {
                    tv.setTextColor(Color.BLACK);
                }
                return view;
            }
        };
        sprPurpose.setAdapter(adapter);

        // Every change of the purpose text, whether picked by the user or set by the load task,
        // reruns the refresh for the current commodity. The refresh looks the text up in
        // arrPurpose, so it expects the text to be one of that list's entries.
        sprPurpose.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                if (Commodity.equals("Fabric")) {
                    UpdateParamswrtPurposeFabric();
                }
                else {
                    UpdateParamswrtPurpose();
                }

            }
        });

        // Mode "1" reloads an existing record for editing, restoring its own date, time and
        // duration.
        if (EditActivity.equals("1")) {
            new getActivityforEditing().execute();
        }

        // Modes "2" and "3" load a record as a template and lock the party, the new-party toggle
        // and the city, so the new entry stays with the loaded party.
        if (EditActivity.equals("2") || EditActivity.equals("3")) {
            new getActivityforEditing().execute();
            txtParty.setEnabled(false);
            txtNewParty.setEnabled(false);
            lseNew.setEnabled(false);
            txtCity.setEnabled(false);
        }

        Log.d("Log : ", "Bedore Create button");

        btnCreate = (RelativeLayout) view.findViewById(R.id.btnCreate);
        // Gives pressed feedback by colour; on finger lift it hides the keyboard, runs validate,
        // and only when that passes builds the request and asks for confirmation. Returning true
        // consumes the whole gesture.
        btnCreate.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        btnCreate.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        btnCreate.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                        HideKeyBoard();
                        if (validate()) {
                            Log.d("Before CreateMM :", "test");
                            CreateMM();
                        }
                        break;
                    }
                }
                return true;
            }
        });


        Log.d("Log : ", "Before Cancel button");
        btnCancel = (RelativeLayout) view.findViewById(R.id.btnCancel);
        // After confirmation, mode "1" replaces the content with ViewActivity and modes "2"/"3"
        // with Home; a blank create form is cleared in place instead.
        btnCancel.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        btnCancel.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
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
                                }
                                else if (EditActivity.equals("2") || EditActivity.equals("3")) {
                                    Home fragment = new Home();
                                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                                    fragmentManager.beginTransaction().replace(R.id.flContent, fragment).commit();
                                }
                                else {
                                    ClearAll();
                                }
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
                        break;
                    }
                }
                return true;
            }
        });

        // The add-row button starts hidden; the purpose refresh shows it for purposes that use
        // rows and hides it for unlisted purposes and in mode "2" with a style to proceed.
        imgAddStyle = (ImageButton) view.findViewById(R.id.imgAddStyle);
        imgAddStyle.setVisibility(View.GONE);
        imgAddStyle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HideKeyBoard();
                Log.d("Product Count : ",addProduct_count.toString());
                Log.d("MaxStyleEntries : ",String.valueOf(MaxStyleEntries));
                // At the limit nothing is added; with MaxStyleEntries 5 and five rows, the toast
                // reads Max-Limit(5) Reached.
                if (addProduct_count >= MaxStyleEntries) {
                    Toast.makeText(getActivity(), "Max-Limit("+String.valueOf(MaxStyleEntries)+") Reached", Toast.LENGTH_LONG).show();
                }
                else {
                    //Validate the existing products before adding another
                    Log.d("imgAddStyle", Commodity);
                    // Existing rows must pass the same per-row checks used when saving before
                    // another row is added; as a side effect the check rebuilds the nine row
                    // lists.
                    if (Commodity.equals("Fabric")) {
                        if (CheckFillArrayValuesFabric()) {
                            addNewProduct();
                        }
                    }
                    else {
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
     * Requests contacts and camera together with request code 50 on Android 6.0 (API 23) and
     * later, where these permissions are granted at run time.
     */
    public void EnableRuntimePermission() {
        Log.d("Log : ", "1");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[]{
                    Manifest.permission.READ_CONTACTS,
                    Manifest.permission.CAMERA
            }, 50);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 50:
                // grantResults follows the order requested, so index 0 is contacts and index 1
                // camera. Each denial shows its own toast, and an empty result shows both.
                boolean readContactPermission = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                boolean cameraPermission = grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED;
                if (grantResults.length<=0 || !readContactPermission){
                    Toast.makeText(getActivity(), "Permission denied to access CONTACTS.", Toast.LENGTH_LONG).show();
                }

                if (grantResults.length<=0 || !cameraPermission){
                    Toast.makeText(getActivity(), "Permission denied to access CAMERA.", Toast.LENGTH_LONG).show();
                }

                break;
        }
    }

    /**
     * Handles both the contact picker and the barcode scanner; any result other than RESULT_OK is
     * ignored.
     */
    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK)
        {
            // strAction chooses the branch: after a phone-book launch the contact branch runs
            // whatever the request code is.
            if(strAction=="CON") {
                boolean success = (resultCode == Activity.RESULT_OK);
                if (success)
                {
                    Uri uri = data.getData();
                    Cursor cursor = getActivity().getContentResolver().query(uri, null, null, null, null);
                    // Reads the picked contact's display name, id and phone flag; only contacts
                    // whose flag is 1 fill the contact fields.
                    if (cursor.moveToFirst())
                    {
                        String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)); //Display Name
                        String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                        Integer phoneno = Integer.valueOf(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)));
                        if (phoneno == 1) {
                            // Queries every phone row belonging to the contact id; each row
                            // overwrites both fields, so with several numbers the last row
                            // returned is the one kept.
                            Cursor dall = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID+" = "+id, null, null);
                            while (dall.moveToNext())
                            {
                                String number = dall.getString(dall.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                txtCP.setText(name);
                                txtCN.setText(number);
                            }
                            dall.close();
                        }
                    }
                    cursor.close();
                }
            }
            else if (reqCode == BARCODE_READER_ACTIVITY_REQUEST && data != null) {
                // txtScannedProduct was set to the product field of the row whose scan button was
                // tapped, so the raw barcode value lands in that row and is also shown as a toast.
                Barcode barcode = data.getParcelableExtra(BarcodeReaderActivity.KEY_CAPTURED_BARCODE);
                Toast.makeText(getActivity(), barcode.rawValue, Toast.LENGTH_SHORT).show();
                txtScannedProduct.setText(barcode.rawValue);
            }
        }
    }

    /**
     * Collects the header fields and the row lists that the preceding validate call rebuilt,
     * assembles the complete create URL in mmurl and asks for confirmation; the request itself
     * runs only on Yes, through the CreateMM AsyncTask. It relies on validate having just run,
     * since the row lists come from that check.
     */
    private void CreateMM() {

        String strmdate = dtpDate.getText().toString().trim();
        String strftime = dtpFTime.getText().toString().trim();

        String strduration = txtDuration.getText().toString().trim();
        String strparty;
        String strcha = "";


        // An existing party sends only its name with an empty channel; a new party sends its typed
        // name and the chosen channel's code, found through the parallel channel lists.
        if (SelID.equals("0")) {
            strparty = txtParty.getText().toString().trim();
        } else {
            strparty = txtNewParty.getText().toString().trim();
            strcha = arreChannelCode.get(arreChannel.indexOf(sprChannel.getText().toString()));
        }
        Log.d("Old Party :", strparty);
        // '&' is replaced by '~' in free-text values before encoding; contact person, delivery-at,
        // agenda and remarks get the same substitution.
        strparty = strparty.replace('&', '~');
        Log.d("Party :", strparty);

        String strcity = txtCity.getText().toString().trim();
        String strcp = txtCP.getText().toString().trim();
        strcp = strcp.replace('&', '~');
        String strcn = txtCN.getText().toString().trim();
        String strda = txtDeliveryAt.getText().toString().trim();
        strda = strda.replace('&', '~');
        String stremail = txtEmail.getText().toString().trim();
        // The tech-label checkbox is sent as "1" when ticked and "0" otherwise.
        String strtl="0";
        if (chkTechLabel.isChecked()) {
            strtl="1";
        }

        String strmode = sprMode.getText().toString().trim();

        // The purpose display text is turned into its code; all rules below and the server request
        // use the code.
        String strpurCode = arrPurposeCode.get(arrPurpose.indexOf(sprPurpose.getText().toString()));
        String stragenda = txtAgenda.getText().toString().trim();
        stragenda = stragenda.replace('&', '~');
        Log.d("Purpose Code : ", strpurCode);
        // Next-followup days are sent only for the six purpose codes whose refresh shows that
        // field and default to "0" otherwise; grade is sent only for code 01963 in Fabric mode and
        // is empty otherwise.
        String strnfd="0",strgrade="";

        if (strpurCode.equals("01969") ||
                strpurCode.equals("01965") ||
                strpurCode.equals("01959") ||
                strpurCode.equals("01958") ||
                strpurCode.equals("01976") ||
                strpurCode.equals("02087")) {
            strnfd = txtNFD.getText().toString().trim();
            Log.d("NFD : ",strnfd);
        }

        if (strpurCode.equals("01963") && Commodity.equals("Fabric")) {
            strgrade = sprGrade.getText().toString().trim();
        }

        // Each row list becomes one parameter with a trailing comma after every row: two rows with
        // quantities "10" and "20" give "10,20,", and no rows give an empty string.
        int cnt = arr_prod.size();
        Log.d("Style Array Size", String.valueOf(cnt));

        String strproduct = "";
        String strproduct_type = "";
        String strproduct_qty = "";
        String strproduct_rate = "";
        String strproduct_edd = "";
        String strproduct_rem = "";
        String strproduct_hanger = "";
        String strproduct_garments = "";
        String strproduct_pid = "";

        for (int i = 0; i < cnt; i++) {
            Log.d("Style Get", arr_prod.get(i));
            strproduct = strproduct + arr_prod.get(i) + ",";
            strproduct_pid = strproduct_pid + arr_pid.get(i) + ",";

            Log.d("Style Type", arr_stype.get(i));
            strproduct_type = strproduct_type + arr_stype.get(i) + ",";

            Log.d("Mtrs Type", arr_qty.get(i));
            strproduct_qty = strproduct_qty + arr_qty.get(i) + ",";

            strproduct_rate = strproduct_rate + arr_rate.get(i) + ",";
            strproduct_edd = strproduct_edd + arr_edd.get(i) + ",";
            // Commas inside a remark become spaces so one remark cannot turn into two list
            // elements; the '~' substitution then runs over the whole accumulated remarks string,
            // which gives the same result as applying it to each remark.
            strproduct_rem = strproduct_rem + arr_rem.get(i).replace(",", " ") + ",";
            strproduct_rem = strproduct_rem.replace('&','~');
            strproduct_garments = strproduct_garments + arr_garments.get(i) + ",";
            strproduct_hanger = strproduct_hanger + arr_hanger.get(i) + ",";
        }

        try {
            Log.d("Msg : ", strproduct);
            Log.d("Msg : ", strproduct_type);
            Log.d("Msg : ", strproduct_qty);
            Log.d("Msg : ", strproduct_rate);
            Log.d("Msg : ", strproduct_edd);

           // Every value is URL-encoded as UTF-8 except isTask, which is always "0" or "1". The
           // event and image parameters are sent empty.
           mmurl = createurl +
                    "&user=" + URLEncoder.encode(User, "UTF-8") +
                    "&comm=" + URLEncoder.encode(Commodity, "UTF-8") +
                    "&edit=" + URLEncoder.encode(EditActivity, "UTF-8") +
                    "&task=" + isTask +
                    "&pstyle=" + URLEncoder.encode(ProceedStyle, "UTF-8") +
                    "&deviceid=" + URLEncoder.encode(DeviceID, "UTF-8") +
                    "&isodocno=" + URLEncoder.encode(IsoDocNo, "UTF-8") +
                    "&mdate=" + URLEncoder.encode(strmdate, "UTF-8") +
                    "&ftime=" + URLEncoder.encode(strftime, "UTF-8") +
                    "&duration=" + URLEncoder.encode(strduration, "UTF-8") +
                    "&event=" + URLEncoder.encode("", "UTF-8") +
                    "&new=" + URLEncoder.encode(SelID, "UTF-8") +
                    "&cha=" + URLEncoder.encode(strcha, "UTF-8") +
                    "&party=" + URLEncoder.encode(strparty, "UTF-8") +
                    "&city=" + URLEncoder.encode(strcity, "UTF-8") +
                    "&cp=" + URLEncoder.encode(strcp, "UTF-8") +
                    "&cn=" + URLEncoder.encode(strcn, "UTF-8") +
                    "&da=" + URLEncoder.encode(strda, "UTF-8") +
                    "&email=" + URLEncoder.encode(stremail, "UTF-8") +
                    "&tl=" + URLEncoder.encode(strtl, "UTF-8") +
                    "&mode=" + URLEncoder.encode(strmode, "UTF-8") +
                    "&pur=" + URLEncoder.encode(strpurCode, "UTF-8") +
                    "&nfd=" + URLEncoder.encode(strnfd, "UTF-8") +
                    "&grade=" + URLEncoder.encode(strgrade, "UTF-8") +
                    "&agenda=" + URLEncoder.encode(stragenda, "UTF-8") +
                    "&style=" + URLEncoder.encode(strproduct, "UTF-8") +
                    "&pid=" + URLEncoder.encode(strproduct_pid, "UTF-8") +
                    "&stype=" + URLEncoder.encode(strproduct_type, "UTF-8") +
                    "&mtrs=" + URLEncoder.encode(strproduct_qty, "UTF-8") +
                    "&rate=" + URLEncoder.encode(strproduct_rate, "UTF-8") +
                    "&edd=" + URLEncoder.encode(strproduct_edd, "UTF-8") +
                    "&rem=" + URLEncoder.encode(strproduct_rem, "UTF-8") +
                    "&garm=" + URLEncoder.encode(strproduct_garments, "UTF-8") +
                    "&hang=" + URLEncoder.encode(strproduct_hanger, "UTF-8") +
                    "&image=" + URLEncoder.encode("", "UTF-8");


            // URLEncoder writes spaces as '+'; this turns them into %20. A '+' typed by the user
            // was already encoded as %2B, so it is not affected.
            mmurl = mmurl.replace("+", "%20");
            Log.d("Create MM URL : ", mmurl);
            // Nothing is sent until the user confirms; No only closes the dialog and keeps the
            // form as entered.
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
        }
        catch(Exception e) {
            // A failure while encoding or building the URL ends here with a toast, and no request
            // is sent.
            Toast.makeText(getActivity(), "Wrong Entry (URL)...", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Checks header fields top to bottom and stops at the first failure, setting the error on that
     * field's layout and focusing the field; each field that passes has its error cleared. The
     * last step validates the product rows and rebuilds the nine row lists, so a true result also
     * means the lists are ready for CreateMM().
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
        } else if (Integer.parseInt(txtDuration.getText().toString().trim())>120) {
            inputlayoutDuration.setError("Max Duration 120 mins");
            txtDuration.requestFocus();
            return false;
        } else {
            inputlayoutDuration.setErrorEnabled(false);
        }

        // An existing party must match an arrParty entry exactly after trimming; a new party only
        // needs a name and a chosen channel.
        if (SelID.equals("0")) {
            if (txtParty.getText().toString().trim().isEmpty()) {
                inputLayoutParty.setError("Enter Party");
                txtParty.requestFocus();
                return false;
            } else if (arrParty.indexOf(txtParty.getText().toString().trim())==-1) {
                inputLayoutParty.setError("Party does not exist");
                txtParty.requestFocus();
                return false;
            }else {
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

        // The purpose code drives all conditional rules below.
        String strpur = arrPurposeCode.get(arrPurpose.indexOf(sprPurpose.getText().toString().trim()));

        Log.d("Purpose", strpur);

        // Codes 01958 and 01976 need a contact person, a contact number of at least ten characters
        // and a delivery-at value; a five-character number fails as invalid.
        if (strpur.equals("01958") ||
            strpur.equals("01976")) {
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

        // E-mail is required for codes 01958 and 02064, the two purposes for which the Fabric
        // refresh shows the e-mail field.
        if (strpur.equals("01958") ||
                strpur.equals("02064")) {
            if (txtEmail.getText().toString().trim().isEmpty()) {
                inputlayoutEmail.setError("Enter Email-ID");
                txtEmail.requestFocus();
                return false;
            } else {
                inputlayoutEmail.setErrorEnabled(false);
            }
        }

        // Mirrors the purpose adapter: in mode "2" with a style to proceed, only codes 01960,
        // 01963 and 01959 are accepted.
        if (EditActivity.equals("2") && !ProceedStyle.equals("")) {
            if (!strpur.equals("01960") &&
                    !strpur.equals("01963") &&
                    !strpur.equals("01959") ) {
                sprPurpose.setError("Invalid Purpose");
                sprPurpose.requestFocus();
                return false;
            }
        }

        Log.d("Purpose Code", strpur);
        // Next-followup days are required for the same six codes for which the refresh routines
        // make that field visible.
        if (strpur.equals("01969") ||
                strpur.equals("01965") ||
                strpur.equals("01959") ||
                strpur.equals("01958") ||
                strpur.equals("01976") ||
                strpur.equals("02087")) {
            Log.d("Purpose Code", "a");
            if (txtNFD.getText().toString().trim().isEmpty()) {
                Log.d("Purpose Code", "b");
                inputlayoutNFD.setError("Enter Next Followup Days");
                txtNFD.requestFocus();
                return false;
            } else {
                inputlayoutNFD.setErrorEnabled(false);
            }
        }

        // Grade is required only where the Fabric refresh shows it, that is code 01963 with the
        // Fabric commodity.
        if (strpur.equals("01963")&& Commodity.equals("Fabric")) {
            if (sprGrade.getText().toString().trim().isEmpty()) {
                sprGrade.setError("Select Grade");
                sprGrade.requestFocus();
                return false;
            }
        }
        //Agenda
        if (txtAgenda.getText().toString().trim().isEmpty()) {
            inputLayoutAgenda.setError("Enter Agenda");
            txtAgenda.requestFocus();
            return false;
        } else {
            inputLayoutAgenda.setErrorEnabled(false);
        }

        Log.d("Validate Commodity", Commodity);

        // Row checks differ by commodity because the two row layouts contain different fields.
        if (Commodity.equals("Fabric")) {
            if (!CheckFillArrayValuesFabric()) {
                return false;
            }
        }
        else {
            if (!CheckFillArrayValues()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Inflates one product row (add_style for Fabric, add_product otherwise), wires its product
     * autocomplete, scan and remove buttons, appends it to the form, and reruns the purpose
     * refresh so the new row gets the right fields for the current purpose.
     */
    public void addNewProduct() {
        final LinearLayout addproduct;
        final AutoCompleteTextView txtProduct;
        final ImageButton Dimgbtn;
        final ImageButton imgbtnScan;
        if (Commodity.equals("Fabric")) {
            addproduct = (LinearLayout) getLayoutInflater().inflate(R.layout.add_style, null);
            ViewGroup.LayoutParams lparams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            addproduct.setLayoutParams(lparams);
            //Spinner
            MaterialBetterSpinner sprSType = (MaterialBetterSpinner) addproduct.findViewById(R.id.sprSType);
            // The sample-type dropdown of a Fabric row offers the arrSampleType list.
            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, arrSampleType);
            sprSType.setAdapter(arrayAdapter);
            //Products
            txtProduct  = (AutoCompleteTextView) addproduct.findViewById(R.id.txtStyle);
            ArrayAdapter<String> ProductAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, arrStyle);
            txtProduct.setAdapter(ProductAdapter);
            txtProduct.setThreshold(1);

            // A picked suggestion is written back as plain text; validation later checks that text
            // against arrStyle.
            txtProduct.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    String txt = (String)parent.getItemAtPosition(position);
                    txtProduct.setText(""+txt);
                }
            });

            Dimgbtn = (ImageButton) addproduct.findViewById(R.id.imgremove);
            imgbtnScan = (ImageButton) addproduct.findViewById(R.id.imgscan);
        }
        else {

            addproduct = (LinearLayout) getLayoutInflater().inflate(R.layout.add_product, null);
            ViewGroup.LayoutParams lparams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            addproduct.setLayoutParams(lparams);
            //Products
            txtProduct  = (AutoCompleteTextView) addproduct.findViewById(R.id.txtyProduct);
            ArrayAdapter<String> ProductAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, arrStyle);
            txtProduct.setAdapter(ProductAdapter);
            txtProduct.setThreshold(1);

            txtProduct.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    String txt = (String)parent.getItemAtPosition(position);
                    txtProduct.setText(""+txt);
                }
            });

            Dimgbtn = (ImageButton) addproduct.findViewById(R.id.imgyremove);
            imgbtnScan = (ImageButton) addproduct.findViewById(R.id.imgyscan);
        }

        // The row added to an empty form has its remove button hidden, so it can only go through
        // deleteProducts; every later row can remove itself.
        if (addProduct_count == 0) {
            Dimgbtn.setVisibility(View.INVISIBLE);
        } else {
            Dimgbtn.setVisibility(View.VISIBLE);
        }

        // Scanning remembers which row's product field to fill, removes whatever fragment sits in
        // the fm_container slot, and starts the barcode reader; commitAllowingStateLoss lets that
        // removal commit even after the activity state has been saved.
        imgbtnScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                strAction="SCAN";

                txtScannedProduct = txtProduct;
                FragmentManager fragm = getActivity().getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragm.beginTransaction();
                Fragment fragment = fragm.findFragmentById(R.id.fm_container);
                if(fragment != null){
                    fragmentTransaction.remove(fragment);
                }
                fragmentTransaction.commitAllowingStateLoss();
                launchBarCodeActivity();
            }
        });


        // The count rises before the refresh below, because the refresh adds a row itself when the
        // count is zero.
        addProduct_count++;
        // Removing a row drops its view and lowers the count; the row lists are rebuilt from the
        // remaining views by the next check.
        Dimgbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                linearLayoutForm.removeView(addproduct);
                addProduct_count--;
            }
        });
        linearLayoutForm.addView(addproduct);
        // The refresh applies the current purpose's field layout to all rows, including the one
        // just added.
        if (Commodity.equals("Fabric")) {
            UpdateParamswrtPurposeFabric();
        }
        else {
            UpdateParamswrtPurpose();
        }
    }

    /**
     * Rebuilds the navigation drawer for this screen: every special item is hidden, then items are
     * shown again per commodity according to the rights string. The host activity is cast to
     * MainActivity and must contain nav_view.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        NavigationView navigationView = (NavigationView) ((MainActivity)context).findViewById(R.id.nav_view);

        Globals globalVariable = (Globals) getActivity().getApplicationContext();
        String strcomm = globalVariable.getCommodity();
        String strrights = globalVariable.getRights();
        //Hide All Special Menus
        navigationView.getMenu().findItem(R.id.nav_exhibition).setVisible(false);
        // Hiding everything first means an item stays visible only if a matching right is found
        // below.
        navigationView.getMenu().findItem(R.id.nav_status).setVisible(false);
        navigationView.getMenu().findItem(R.id.nav_po).setVisible(false);
        navigationView.getMenu().findItem(R.id.nav_despatch).setVisible(false);
        navigationView.getMenu().findItem(R.id.nav_outstanding).setVisible(false);
        navigationView.getMenu().findItem(R.id.nav_dcollect).setVisible(false);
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

        //Prepare Menu
        if (strcomm.equals("Fabric")) {
            // Rights are matched as comma-delimited tokens: with rights ",2,11," only nav_status
            // and nav_stylefinder appear, and ",1," does not match inside ",11," because of the
            // surrounding commas.
            if (strrights.contains(",1,")) {
                navigationView.getMenu().findItem(R.id.nav_exhibition).setVisible(true);
            }
            if (strrights.contains(",2,")) {
                navigationView.getMenu().findItem(R.id.nav_status).setVisible(true);
            }
            if (strrights.contains(",3,")) {
                navigationView.getMenu().findItem(R.id.nav_po).setVisible(true);
            }
            if (strrights.contains(",4,")) {
                navigationView.getMenu().findItem(R.id.nav_despatch).setVisible(true);
            }
            if (strrights.contains(",5,")) {
                navigationView.getMenu().findItem(R.id.nav_outstanding).setVisible(true);
            }
            if (strrights.contains(",6,")) {
                navigationView.getMenu().findItem(R.id.nav_proapproval).setVisible(true);
            }
            if (strrights.contains(",7,")) {
                navigationView.getMenu().findItem(R.id.nav_poapproval).setVisible(true);
            }
            if (strrights.contains(",8,")) {
                navigationView.getMenu().findItem(R.id.nav_diapproval).setVisible(true);
            }
            if (strrights.contains(",9,")) {
                navigationView.getMenu().findItem(R.id.nav_plapproval).setVisible(true);
            }
            if (strrights.contains(",10,")) {
                navigationView.getMenu().findItem(R.id.nav_newproducts).setVisible(true);
            }
            if (strrights.contains(",11,")) {
                navigationView.getMenu().findItem(R.id.nav_stylefinder).setVisible(true);
            }
            if (strrights.contains(",12,")) {
                navigationView.getMenu().findItem(R.id.nav_stylecategory).setVisible(true);
            }
            if (strrights.contains(",13,")) {
                navigationView.getMenu().findItem(R.id.nav_trunklist).setVisible(true);
            }
            if (strrights.contains(",14,")) {
                navigationView.getMenu().findItem(R.id.nav_aanalysis).setVisible(true);
            }
            if (strrights.contains(",15,")) {
                navigationView.getMenu().findItem(R.id.nav_canalysis).setVisible(true);
            }
            if (strrights.contains(",16,")) {
                navigationView.getMenu().findItem(R.id.nav_sanalysis).setVisible(true);
            }
            if (strrights.contains(",17,")) {
                navigationView.getMenu().findItem(R.id.nav_mktassets).setVisible(true);
            }
            if (strrights.contains(",19,")) {
                navigationView.getMenu().findItem(R.id.nav_collectionlist).setVisible(true);
            }
            if (strrights.contains(",20,")) {
                navigationView.getMenu().findItem(R.id.nav_dcollect).setVisible(true);
            }
            if (strrights.contains(",21,")) {
                navigationView.getMenu().findItem(R.id.nav_dailysalesclosurereport).setVisible(true);
            }
            if (strrights.contains(",22,")) {
                navigationView.getMenu().findItem(R.id.nav_orangereport).setVisible(true);
            }
            if (strrights.contains(",24,")) {
                navigationView.getMenu().findItem(R.id.nav_oaapproval).setVisible(true);
            }
        }
        else if (strcomm.equals("Yarn")) {
            // For Yarn only tokens 18 and 22 count, showing nav_cost and nav_orangereport; any
            // other commodity can only get nav_orangereport through token 22.
            if (strrights.contains(",18,")) {
                navigationView.getMenu().findItem(R.id.nav_cost).setVisible(true);
            }
            if (strrights.contains(",22,")) {
                navigationView.getMenu().findItem(R.id.nav_orangereport).setVisible(true);
            }
        }
        else {

            if (strrights.contains(",22,")) {
                navigationView.getMenu().findItem(R.id.nav_orangereport).setVisible(true);
            }
        }

    }
    /**
     * Starts the scanner through its own launch-intent factory; the result returns to
     * onActivityResult under BARCODE_READER_ACTIVITY_REQUEST.
     */
    private void launchBarCodeActivity() {

        Intent intent = BarcodeReaderActivity.getLaunchIntent(getActivity(), true, false);
        startActivityForResult(intent, BARCODE_READER_ACTIVITY_REQUEST);
    }

    /**
     * Applies the Fabric layout for the current purpose to every row: each row and the
     * purpose-dependent header fields are first reset to their default visibility, then a purpose
     * branch hides, relabels or retypes fields. Purposes without a branch hide every row and the
     * add button.
     */
    public void UpdateParamswrtPurposeFabric() {
        Log.d("UpdateParams", addProduct_count.toString());
        // A form without rows gets one; addNewProduct increments the count and then calls back
        // into this method, so the nested call sees one row and does not add a second.
        if (addProduct_count == 0) {
            addNewProduct();
        }

        // The code is looked up from the current purpose text through the parallel purpose lists.
        String strpur = arrPurposeCode.get(arrPurpose.indexOf(sprPurpose.getText().toString().trim()));

        TextInputLayout input_layout_style ;
        TextInputLayout input_layout_mtrs ;
        TextInputLayout input_layout_rate ;
        TextInputLayout input_layout_EDD ;
        TextInputLayout input_layout_remarks ;
        EditText sprSType ;
        EditText edmtrs ;
        EditText edEDD ;
        EditText edremrk ;
        int i = 0;
        for (i = 0; i < linearLayoutForm.getChildCount(); i++) {
            LinearLayout addproduct = (LinearLayout) linearLayoutForm.getChildAt(i);

            input_layout_style = (TextInputLayout) addproduct.findViewById(R.id.input_layout_style);
            sprSType  = (MaterialBetterSpinner) addproduct.findViewById(R.id.sprSType);
            input_layout_mtrs = (TextInputLayout) addproduct.findViewById(R.id.input_layout_mtrs);
            edmtrs = (TextInputEditText) addproduct.findViewById(R.id.txtMtrs);
            input_layout_rate = (TextInputLayout) addproduct.findViewById(R.id.input_layout_rate);
            input_layout_EDD = (TextInputLayout) addproduct.findViewById(R.id.input_layout_EDD);
            edEDD = (TextInputEditText) addproduct.findViewById(R.id.txtEDD);
            // The delivery-days field gets an InputFilterMinMax built with "1" and "30" every time
            // the refresh runs; setFilters replaces any filter set before.
            InputFilter[] myFilterEDD  = new InputFilter[]{ new InputFilterMinMax("1", "30")};
            edEDD.setFilters(myFilterEDD);
            edremrk  = (TextInputEditText) addproduct.findViewById(R.id.txtRemarks);
            input_layout_remarks  = (TextInputLayout) addproduct.findViewById(R.id.input_layout_remarks);
            chkHanger = (CheckBox) addproduct.findViewById(R.id.chkHanger);
            chkGarment = (CheckBox) addproduct.findViewById(R.id.chkGarment);
            //Default Visibility
            chkHanger.setVisibility(View.GONE);
            chkGarment.setVisibility(View.GONE);
            // Each pass starts from everything visible, so switching purposes never leaves fields
            // hidden by the previous purpose.
            imgAddStyle.setVisibility(View.VISIBLE);
            addproduct.setVisibility(View.VISIBLE);
            input_layout_style.setVisibility(View.VISIBLE);
            sprSType.setVisibility(View.VISIBLE);
            input_layout_mtrs.setVisibility(View.VISIBLE);
            input_layout_rate.setVisibility(View.VISIBLE);
            input_layout_EDD.setVisibility(View.VISIBLE);
            input_layout_remarks.setVisibility(View.VISIBLE);

            // Header extras are reset to hidden for each row and shown again below only by the
            // matching purpose, so their final state depends only on the current purpose.
            inputlayoutNFD.setVisibility(View.GONE);
            inputlayoutDeliveryAt.setVisibility(View.GONE);
            inputlayoutEmail.setVisibility(View.GONE);
            inputlayoutTL.setVisibility(View.GONE);

            sprGrade.setVisibility(View.GONE);
            Log.d("UpdateParams", "1");
            // Codes without a branch here, such as 01969, 01959 and 02087, reach the last branch
            // and hide the rows and the add button.
            if (strpur.equals("01960")) {
                sprSType.setVisibility(View.GONE);
                input_layout_mtrs.setHint("Mtrs");
                input_layout_remarks.setVisibility(View.GONE);
                chkHanger.setVisibility(View.GONE);
                chkGarment.setVisibility(View.GONE);
                edmtrs.setInputType(InputType.TYPE_CLASS_NUMBER);
            }
            else if (strpur.equals("01958")) {
                //Sampling
                input_layout_rate.setVisibility(View.GONE);
                input_layout_EDD.setVisibility(View.GONE);
                chkHanger.setVisibility(View.GONE);
                chkGarment.setVisibility(View.GONE);
                input_layout_mtrs.setHint("Qty");
                edmtrs.setInputType(InputType.TYPE_CLASS_NUMBER);
                inputlayoutDeliveryAt.setVisibility(View.VISIBLE);
                inputlayoutEmail.setVisibility(View.VISIBLE);
                inputlayoutTL.setVisibility(View.VISIBLE);
            }
            else if (strpur.equals("01976")) {
                //Yardage Request
                sprSType.setVisibility(View.GONE);
                chkHanger.setVisibility(View.GONE);
                chkGarment.setVisibility(View.GONE);
                // Code 01976 accepts decimal metres: the input type adds the decimal flag and a
                // DecimalInputFilter built with 5 and 2 replaces the field's filters.
                edmtrs.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                InputFilter[] myFilterMtrs  = new InputFilter[]{ new DecimalInputFilter(5, 2)};
                edmtrs.setFilters(myFilterMtrs);

                input_layout_EDD.setVisibility(View.GONE);
                input_layout_mtrs.setHint("Mtrs");

                inputlayoutDeliveryAt.setVisibility(View.VISIBLE);
                inputlayoutTL.setVisibility(View.VISIBLE);
            }
            else if (strpur.equals("01963")) {
                //Stock Sales
                sprSType.setVisibility(View.GONE);
                input_layout_EDD.setVisibility(View.GONE);
                chkHanger.setVisibility(View.GONE);
                chkGarment.setVisibility(View.GONE);
                input_layout_mtrs.setHint("Mtrs");
                edmtrs.setInputType(InputType.TYPE_CLASS_NUMBER);
                input_layout_remarks.setVisibility(View.GONE);
            }
            else if (strpur.equals("01964")) {
                //Sample Request
                sprSType.setVisibility(View.GONE);
                chkHanger.setVisibility(View.GONE);
                chkGarment.setVisibility(View.GONE);
                input_layout_mtrs.setHint("Mtrs");
                edmtrs.setInputType(InputType.TYPE_CLASS_NUMBER);
                input_layout_remarks.setVisibility(View.GONE);
            }
            else if (strpur.equals("01970")) {
                //Sampling Feedback
                sprSType.setVisibility(View.GONE);
                input_layout_rate.setVisibility(View.GONE);
                input_layout_EDD.setVisibility(View.GONE);
                input_layout_mtrs.setVisibility(View.GONE);
                input_layout_remarks.setVisibility(View.GONE);
                chkHanger.setVisibility(View.GONE);
                chkGarment.setVisibility(View.GONE);
                edmtrs.setInputType(InputType.TYPE_CLASS_NUMBER);
            }
            else if (strpur.equals("02007")) {
                //Stock Sales Feedback
                sprSType.setVisibility(View.GONE);
                input_layout_rate.setVisibility(View.GONE);
                input_layout_EDD.setVisibility(View.GONE);
                input_layout_mtrs.setVisibility(View.GONE);
                input_layout_remarks.setVisibility(View.GONE);
                chkHanger.setVisibility(View.GONE);
                chkGarment.setVisibility(View.GONE);
                edmtrs.setInputType(InputType.TYPE_CLASS_NUMBER);
            }
            else if (strpur.equals("02064")) {
                //Hanger Request
                sprSType.setVisibility(View.GONE);
                input_layout_rate.setVisibility(View.GONE);
                input_layout_EDD.setVisibility(View.GONE);
                input_layout_mtrs.setVisibility(View.GONE);
                input_layout_remarks.setVisibility(View.GONE);
                chkHanger.setVisibility(View.VISIBLE);
                chkGarment.setVisibility(View.VISIBLE);
                edmtrs.setInputType(InputType.TYPE_CLASS_NUMBER);
                inputlayoutEmail.setVisibility(View.VISIBLE);
                inputlayoutTL.setVisibility(View.VISIBLE);
            }
            else if (strpur.equals("01965")) {
                //Requirement
                sprSType.setVisibility(View.GONE);
                input_layout_EDD.setVisibility(View.GONE);
                input_layout_mtrs.setVisibility(View.GONE);
                input_layout_remarks.setVisibility(View.GONE);
                chkHanger.setVisibility(View.GONE);
                chkGarment.setVisibility(View.GONE);
            }
            else if (strpur.equals("01988")) {
                //Designer Request
                sprSType.setVisibility(View.GONE);
                input_layout_EDD.setVisibility(View.GONE);
                input_layout_mtrs.setVisibility(View.GONE);
                input_layout_remarks.setVisibility(View.GONE);
                chkHanger.setVisibility(View.GONE);
                chkGarment.setVisibility(View.GONE);
                //For Rate Only
            }
            else {
                //No Activity
                addproduct.setVisibility(View.GONE);
                imgAddStyle.setVisibility(View.GONE);
            }
        }

        //Next Followup Days
        if (strpur.equals("01969") ||
                strpur.equals("01965") ||
                strpur.equals("01959") ||
                strpur.equals("01958") || //Sampling Request
                strpur.equals("01976") || //Yardage Request
                strpur.equals("02087")
                ) {
            // Next-followup days are shown for six codes, independent of the row branches above.
            inputlayoutNFD.setVisibility(View.VISIBLE);
        }

        //Grade
        if (strpur.equals("01963")) {
            // Grade is shown only for code 01963; validate and CreateMM() use the grade only in
            // that case.
            sprGrade.setVisibility(View.VISIBLE);
        }
        // In mode "2" with a style to proceed, no further rows can be added whatever the purpose.
        if (EditActivity.equals("2")&& !ProceedStyle.equals("")) {
            imgAddStyle.setVisibility(View.GONE);
        }
    }
    /**
     * Non-Fabric counterpart using the same reset-then-branch pattern over add_product rows, with
     * only product, quantity, rate and delivery-days fields; it never shows the grade dropdown and
     * does not touch the tech-label field.
     */
    public void UpdateParamswrtPurpose() {
        Log.d("UpdateParams", addProduct_count.toString());
        // Same first-row guard as the Fabric refresh, with the same nested call from
        // addNewProduct.
        if (addProduct_count == 0) {
            addNewProduct();
        }
        Log.d("UpdateParams", "Yarn");
        String strpur = arrPurposeCode.get(arrPurpose.indexOf(sprPurpose.getText().toString().trim()));

        TextInputLayout input_layout_yproduct;
        TextInputLayout input_layout_yqty;
        TextInputLayout input_layout_yrate;
        TextInputLayout input_layout_yEDD;
        EditText edyqty;
        int i = 0;
        for (i = 0; i < linearLayoutForm.getChildCount(); i++) {
            LinearLayout addproduct = (LinearLayout) linearLayoutForm.getChildAt(i);
            input_layout_yproduct = (TextInputLayout) addproduct.findViewById(R.id.input_layout_yproduct);
            input_layout_yqty = (TextInputLayout) addproduct.findViewById(R.id.input_layout_yqty);
            edyqty = (TextInputEditText) addproduct.findViewById(R.id.txtyQty);
            input_layout_yrate = (TextInputLayout) addproduct.findViewById(R.id.input_layout_yrate);
            input_layout_yEDD = (TextInputLayout) addproduct.findViewById(R.id.input_layout_yEDD);
            imgAddStyle.setVisibility(View.VISIBLE);
            addproduct.setVisibility(View.VISIBLE);
            input_layout_yproduct.setVisibility(View.VISIBLE);
            input_layout_yqty.setVisibility(View.VISIBLE);
            input_layout_yrate.setVisibility(View.VISIBLE);
            input_layout_yEDD.setVisibility(View.VISIBLE);

            inputlayoutNFD.setVisibility(View.GONE);
            inputlayoutDeliveryAt.setVisibility(View.GONE);
            inputlayoutEmail.setVisibility(View.GONE);
            sprGrade.setVisibility(View.GONE);
            Log.d("UpdateParams", "Yarn");
            // Codes without a branch here hide the rows and the add button, as in the Fabric
            // version.
            if (strpur.equals("01960")) {
                //Order Booking
                edyqty.setInputType(InputType.TYPE_CLASS_NUMBER);
            } else if (strpur.equals("01958")) {
                //Sampling Request
                input_layout_yrate.setVisibility(View.GONE);
                input_layout_yEDD.setVisibility(View.GONE);
                edyqty.setInputType(InputType.TYPE_CLASS_NUMBER);
                inputlayoutDeliveryAt.setVisibility(View.VISIBLE);
                inputlayoutEmail.setVisibility(View.VISIBLE);
            } else if (strpur.equals("01963")) {
                //Stock Sale
                input_layout_yEDD.setVisibility(View.GONE);
                edyqty.setInputType(InputType.TYPE_CLASS_NUMBER);
            } else if (strpur.equals("01964")) {
                //Sample Request
                edyqty.setInputType(InputType.TYPE_CLASS_NUMBER);
            } else if (strpur.equals("01970")) {
                //Sampling Feedback
                input_layout_yrate.setVisibility(View.GONE);
                input_layout_yEDD.setVisibility(View.GONE);
                input_layout_yqty.setVisibility(View.GONE);
                edyqty.setInputType(InputType.TYPE_CLASS_NUMBER);
            } else if (strpur.equals("02007")) {
                //Stock Sales Feedback
                input_layout_yrate.setVisibility(View.GONE);
                input_layout_yEDD.setVisibility(View.GONE);
                input_layout_yqty.setVisibility(View.GONE);
                edyqty.setInputType(InputType.TYPE_CLASS_NUMBER);
            } else if (strpur.equals("02064")) {
                //Hanger Request
                input_layout_yrate.setVisibility(View.GONE);
                input_layout_yEDD.setVisibility(View.GONE);
                input_layout_yqty.setVisibility(View.GONE);
                edyqty.setInputType(InputType.TYPE_CLASS_NUMBER);
            } else if (strpur.equals("01965")) {
                //Requirement
                input_layout_yEDD.setVisibility(View.GONE);
                input_layout_yqty.setVisibility(View.GONE);
            } else if (strpur.equals("01988")) {
                //Designer Request
                input_layout_yEDD.setVisibility(View.GONE);
                input_layout_yqty.setVisibility(View.GONE);
            } else {
                //No Activity
                addproduct.setVisibility(View.GONE);
                imgAddStyle.setVisibility(View.GONE);
            }
        }

        Log.d("UpdateParams", "Yarn middle");
        //Next Followup Days
        if (strpur.equals("01969") ||
                strpur.equals("01965") ||
                strpur.equals("01959") ||
                strpur.equals("01958") || //Sampling Request
                strpur.equals("01976") || //Yardage Request
                strpur.equals("02087")
                ) {
            inputlayoutNFD.setVisibility(View.VISIBLE);
        }

        if (EditActivity.equals("2")&& !ProceedStyle.equals("")) {
            imgAddStyle.setVisibility(View.GONE);
        }
        Log.d("UpdateParams", "Yarn end");
    }

    /**
     * Always removes child 0 because each removal shifts the remaining rows down; the count is
     * taken first so the loop runs once per original row. The row count is reset but the nine row
     * lists are left as they are.
     */
    public void deleteProducts() {
        // Removes all product rows
        int i;
        Log.d("MSg ", "Before Delete");
        int rwCnt = linearLayoutForm.getChildCount();
        for (i = 0; i < rwCnt; i++) {
            // Taking index 0 each time avoids skipping rows as indices shift.
            LinearLayout temp = (LinearLayout) linearLayoutForm.getChildAt(0);
            linearLayoutForm.removeView(temp);
        }
        addProduct_count = 0;
        Log.d("MSg ", "After Delete");
    }

    /**
     * Rebuilds the Fabric rows from the nine lists after a load: clears the form, then adds one
     * row per list entry and fills it, so row i shows entry i.
     */
    public void FillValuesFabric() {
        deleteProducts();
        int cnt = arr_prod.size();
        int i;
        for (i = 0; i < cnt; i++) {
            Log.d("Array cnt : ", String.valueOf(i));
            // addNewProduct appends, so after the clear the new row sits at index i; each add also
            // reruns the purpose refresh for all rows.
            addNewProduct();
            LinearLayout addproduct = (LinearLayout) linearLayoutForm.getChildAt(i);
            AutoCompleteTextView edstyle = (AutoCompleteTextView) addproduct.findViewById(R.id.txtStyle);
            MaterialBetterSpinner sprSType = (MaterialBetterSpinner) addproduct.findViewById(R.id.sprSType);
            TextInputEditText edmtrs = (TextInputEditText) addproduct.findViewById(R.id.txtMtrs);
            TextInputEditText edrate = (TextInputEditText) addproduct.findViewById(R.id.txtRate);
            TextInputEditText edEDD = (TextInputEditText) addproduct.findViewById(R.id.txtEDD);
            TextInputEditText edremrk = (TextInputEditText) addproduct.findViewById(R.id.txtRemarks);
            CheckBox chkHanger = (CheckBox) addproduct.findViewById(R.id.chkHanger);
            CheckBox chkGarment = (CheckBox) addproduct.findViewById(R.id.chkGarment);

            edstyle.setText(arr_prod.get(i).toString());
            sprSType.setText(arr_stype.get(i).toString());
            edmtrs.setText(arr_qty.get(i));
            edrate.setText(arr_rate.get(i));
            edEDD.setText(arr_edd.get(i));
            edremrk.setText(arr_rem.get(i));

            // Hanger and garment are ticked only when the stored value is exactly "1".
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
     * Non-Fabric rebuild with the same pattern, filling product text, quantity, rate and delivery
     * days from the lists.
     */
    public void FillValues() {
        Log.d("FillValues : ", "");
        deleteProducts();
        int cnt = arr_prod.size();
        Log.d("Prod cnt : ", String.valueOf(cnt));
        int i;
        for (i = 0; i < cnt; i++) {
            Log.d("Array cnt : ", String.valueOf(i));
            addNewProduct();
            Log.d("After Add New : ", addProduct_count.toString());
            LinearLayout addproduct = (LinearLayout) linearLayoutForm.getChildAt(i);
            AutoCompleteTextView edystyle = (AutoCompleteTextView) addproduct.findViewById(R.id.txtyProduct);
            TextInputEditText edyqty = (TextInputEditText) addproduct.findViewById(R.id.txtyQty);
            TextInputEditText edyrate = (TextInputEditText) addproduct.findViewById(R.id.txtyRate);
            TextInputEditText edyEDD = (TextInputEditText) addproduct.findViewById(R.id.txtyEDD);
            edystyle.setText(arr_prod.get(i).toString());
            edyqty.setText(arr_qty.get(i));
            edyrate.setText(arr_rate.get(i));
            edyEDD.setText(arr_edd.get(i));
        }
    }

    /**
     * Validates every non-Fabric row against the purpose's rules, stopping at the first failure
     * with an error on that row's field, and rebuilds the nine lists row by row. On false the
     * lists hold only the rows checked so far; no caller continues after false.
     */
    public boolean CheckFillArrayValues() {
        TextInputLayout input_layout_yproduct;
        TextInputLayout input_layout_yqty;
        TextInputLayout input_layout_yrate;

        TextInputLayout input_layout_yEDD;
        AutoCompleteTextView edyproduct;
        TextInputEditText edyqty;
        TextInputEditText edyrate;
        TextInputEditText edyEDD;
        Log.d("Check Fill Array Values", "1");
        String strpur = arrPurposeCode.get(arrPurpose.indexOf(sprPurpose.getText().toString().trim()));

        // Clearing first makes the lists mirror the rows now on screen rather than an earlier
        // check or a load.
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
            LinearLayout addproduct = (LinearLayout) linearLayoutForm.getChildAt(i);
            input_layout_yproduct = (TextInputLayout) addproduct.findViewById(R.id.input_layout_yproduct);
            input_layout_yqty = (TextInputLayout) addproduct.findViewById(R.id.input_layout_yqty);
            input_layout_yrate = (TextInputLayout) addproduct.findViewById(R.id.input_layout_yrate);
            input_layout_yEDD = (TextInputLayout) addproduct.findViewById(R.id.input_layout_yEDD);

            Log.d("Check Fill Array Values", "3");
            edyproduct = (AutoCompleteTextView) addproduct.findViewById(R.id.txtyProduct);
            String strproduct = edyproduct.getText().toString().trim();
            Log.d("Check Fill Array Values", "31");
            edyqty = (TextInputEditText) addproduct.findViewById(R.id.txtyQty);
            String strqty = edyqty.getText().toString().trim();
            Log.d("Check Fill Array Values", "32");
            edyrate = (TextInputEditText) addproduct.findViewById(R.id.txtyRate);
            String strrate = edyrate.getText().toString().trim();
            Log.d("Check Fill Array Values", "33");
            edyEDD = (TextInputEditText) addproduct.findViewById(R.id.txtyEDD);
            String stredd = edyEDD.getText().toString().trim();
            Log.d("Check Fill Array Values", "4");
            String strprodpid = "";
            //Common
            if (strpur.equals("01960") ||
                    strpur.equals("01963") ||
                    strpur.equals("01964") ||
                    strpur.equals("01988") ||
                    strpur.equals("01970") ||
                    strpur.equals("02007") ||
                    strpur.equals("02064") ||
                    strpur.equals("01976") //yardage
                    ) {
                // For the listed codes the product must be a known arrStyle entry and must not
                // repeat an earlier row. Duplicates are found by product ID: the ID comes from
                // arrPID at the product's arrStyle index and is compared with the IDs already
                // appended for earlier rows.
                if (strproduct.isEmpty()) {
                    input_layout_yproduct.setError("Enter Product");
                    edyproduct.requestFocus();
                    return false;
                } else if (arrStyle.indexOf(edyproduct.getText().toString().trim()) == -1) {
                    input_layout_yproduct.setError("Invalid Product");
                    edyproduct.requestFocus();
                    return false;
                } else if (arr_pid.size()>0 && (arr_pid.indexOf(arrPID.get(arrStyle.indexOf(strproduct))) != -1)) {
                    input_layout_yproduct.setError("Duplicate Product");
                    edyproduct.requestFocus();
                    return false;
                } else {
                    input_layout_yproduct.setErrorEnabled(false);
                    strprodpid = arrPID.get(arrStyle.indexOf(strproduct));
                }
            }
            //Sampling Requests
            Log.d("Check Fill Array Values", "5");
            // Code 01958 also needs a quantity above 0 of at most two characters: "5" and "99"
            // pass, while "0" and "100" fail.
            if (strpur.equals("01958")) {
                if (strproduct.isEmpty()) {
                    input_layout_yproduct.setError("Enter Product");
                    edyproduct.requestFocus();
                    return false;
                } else if (arrStyle.indexOf(edyproduct.getText().toString().trim()) == -1) {
                    input_layout_yproduct.setError("Invalid Product");
                    edyproduct.requestFocus();
                    return false;
                } else if (arr_pid.size()>0 && (arr_pid.indexOf(arrPID.get(arrStyle.indexOf(strproduct))) != -1)) {
                    input_layout_yproduct.setError("Duplicate Product");
                    edyproduct.requestFocus();
                    return false;
                } else if (strqty.isEmpty()) {
                    input_layout_yqty.setError("Enter Qty");
                    edyqty.requestFocus();
                    return false;
                } else if (Double.parseDouble(strqty)<=0) {
                    input_layout_yqty.setError("Invalid Qty");
                    edyqty.requestFocus();
                    return false;
                } else if (edyqty.getText().toString().trim().length()>2) {
                    input_layout_yqty.setError("Invalid Qty");
                    edyqty.requestFocus();
                    return false;
                } else {
                    input_layout_yproduct.setErrorEnabled(false);
                    strprodpid = arrPID.get(arrStyle.indexOf(strproduct));
                }
            }
            Log.d("Check Fill Array Values", "6");
            // Codes 01960, 01964 and 01963 need a positive quantity.
            if (strpur.equals("01960") ||
                    strpur.equals("01964") ||
                    strpur.equals("01963")) {
                //Order Booking/Sample Request
                if (strqty.isEmpty()) {
                    input_layout_yqty.setError("Enter Qty");
                    edyqty.requestFocus();
                    return false;
                } else if (Double.parseDouble(strqty)<=0) {
                    input_layout_yqty.setError("Invalid Qty");
                    edyqty.requestFocus();
                    return false;
                } else {
                    input_layout_yqty.setErrorEnabled(false);
                }
            }
            Log.d("Check Fill Array Values", "7");
            //For Order Booking/Stock Sale/Sample Request/Designer Request/Yardage
            if (strpur.equals("01960") ||
                    strpur.equals("01964") ||
                    strpur.equals("01963") ||
                    strpur.equals("01976") ||
                    strpur.equals("01988")) {

                // Rate is parsed as an integer and must be above 0: "120" passes and "0" fails.
                if (strrate.isEmpty()) {
                    input_layout_yrate.setError("Enter Rate");
                    edyrate.requestFocus();
                    return false;
                } else if (Integer.parseInt(strrate)<=0) {
                    input_layout_yrate.setError("Invalid Rate");
                    edyrate.requestFocus();
                    return false;
                } else {
                    input_layout_yrate.setErrorEnabled(false);
                }
            }
            Log.d("Check Fill Array Values", "8");
            //For Order Booking/Sample Request
            if (strpur.equals("01964") ||
                    strpur.equals("01960")) {

                if (stredd.isEmpty()) {
                    input_layout_yEDD.setError("Enter Expected Delivery Days");
                    edyEDD.requestFocus();
                    return false;
                } else {
                    input_layout_yEDD.setErrorEnabled(false);
                }
            }

             // Non-Fabric rows send an empty product text and the product ID; fields a purpose
             // does not use are sent as "0" or empty so every list keeps one entry per row.
             if (strpur.equals("01960")) {
                Log.d("Order Booking", strproduct);
                arr_prod.add("");
                arr_pid.add(strprodpid); //Product ID
                arr_stype.add(""); //Sample Type
                arr_qty.add(strqty);
                arr_rate.add(strrate);
                arr_edd.add(stredd);
                arr_rem.add("");
                arr_garments.add("0");
                arr_hanger.add("0");
            } else if (strpur.equals("01958")) {
                arr_prod.add("");
                arr_pid.add(strprodpid); //Product ID
                arr_stype.add(""); //Sample Type
                arr_qty.add(strqty);
                arr_rate.add("0");
                arr_edd.add("0");
                arr_rem.add("");
                arr_garments.add("0");
                arr_hanger.add("0");
            } else if (strpur.equals("01963")) {
                Log.d("Stock Sales", strproduct);
                //Stock Sale
                 arr_prod.add("");
                 arr_pid.add(strprodpid); //Product ID
                 arr_stype.add("");
                arr_qty.add(strqty);
                arr_rate.add(strrate);
                arr_edd.add("0");
                arr_rem.add("");
                arr_garments.add("0");
                arr_hanger.add("0");
            } else if (strpur.equals("01964")) {
                arr_prod.add("");
                arr_pid.add(strprodpid); //Product ID
                arr_stype.add(""); //Sample Type
                arr_qty.add(strqty);
                arr_rate.add(strrate);
                arr_edd.add(stredd);
                arr_rem.add("");
                 arr_garments.add("0");
                arr_hanger.add("0");
            }

            else if (strpur.equals("01970")) {
                //Sampling Feedback
                arr_prod.add("");
                arr_pid.add(strprodpid); //Product ID
                arr_stype.add(""); //Sample Type
                arr_qty.add("0");
                arr_rate.add("0");
                arr_edd.add("0");
                arr_rem.add("");
                arr_garments.add("0");
                arr_hanger.add("0");
            }
            else if (strpur.equals("02007")) {
                    //Stock Sale Feedback
                arr_prod.add("");
                arr_pid.add(strprodpid); //Product ID
                arr_stype.add(""); //Sample Type
                arr_qty.add("0");
                arr_rate.add("0");
                arr_edd.add("0");
                arr_rem.add("");
                arr_garments.add("0");
                arr_hanger.add("0");
            }
            else if (strpur.equals("01988")) {
                //Designer Request
                arr_prod.add("");
                arr_pid.add(strprodpid); //Product ID
                arr_stype.add(""); //Sample Type
                arr_qty.add("0");
                arr_rate.add(strrate);
                arr_edd.add("0");
                arr_rem.add("");
                arr_garments.add("0");
                arr_hanger.add("0");
            }
            else {
                // Any other purpose still appends one placeholder to each list, so all nine lists
                // stay as long as the row count.
                arr_prod.add("");
                arr_pid.add(""); //Product ID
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
     * Fabric counterpart: validates style, sample type, metres, rate, delivery days and the
     * hanger/garment choice per purpose and rebuilds the nine lists. Here the style text itself is
     * stored and product IDs stay empty, so duplicate rows are found by style text.
     */
    public boolean CheckFillArrayValuesFabric() {
        //TextInput Layout
        TextInputLayout input_layout_style;
        TextInputLayout input_layout_mtrs;
        TextInputLayout input_layout_rate;
        TextInputLayout input_layout_EDD;
        TextInputLayout input_layout_remarks;

        //TextInput EditText
        AutoCompleteTextView edstyle;
        MaterialBetterSpinner sprSampleType;
        TextInputEditText edmtrs;
        TextInputEditText edrate;
        TextInputEditText edEDD;
        TextInputEditText edremrk;
        CheckBox chkHanger;
        CheckBox chkGarment;

        // Same purpose lookup as the other checks; it expects the purpose text to be an arrPurpose
        // entry.
        String strpur = arrPurposeCode.get(arrPurpose.indexOf(sprPurpose.getText().toString().trim()));

        //Array
        arr_prod.clear();
        arr_pid.clear();
        arr_stype.clear();
        arr_qty.clear();
        arr_rate.clear();
        arr_edd.clear();
        arr_rem.clear();
        arr_hanger.clear();
        arr_garments.clear();

        // Errors are raised on the first failing row and field, and rows after it are not
        // examined.
        for (int i = 0; i < linearLayoutForm.getChildCount(); i++) {

            //TextInputLayout
            LinearLayout addproduct = (LinearLayout) linearLayoutForm.getChildAt(i);
            input_layout_style = (TextInputLayout) addproduct.findViewById(R.id.input_layout_style);
            input_layout_mtrs = (TextInputLayout) addproduct.findViewById(R.id.input_layout_mtrs);
            input_layout_rate = (TextInputLayout) addproduct.findViewById(R.id.input_layout_rate);
            input_layout_EDD = (TextInputLayout) addproduct.findViewById(R.id.input_layout_EDD);
            input_layout_remarks = (TextInputLayout) addproduct.findViewById(R.id.input_layout_remarks);

            //EditText
            edstyle = (AutoCompleteTextView) addproduct.findViewById(R.id.txtStyle);
            String strstyle = edstyle.getText().toString().trim();
            sprSampleType = (MaterialBetterSpinner) addproduct.findViewById(R.id.sprSType);
            String strSampleType = sprSampleType.getText().toString().trim();
            edmtrs = (TextInputEditText) addproduct.findViewById(R.id.txtMtrs);
            String strmtrs = edmtrs.getText().toString().trim();
            edrate = (TextInputEditText) addproduct.findViewById(R.id.txtRate);
            String strrate = edrate.getText().toString().trim();
            edEDD = (TextInputEditText) addproduct.findViewById(R.id.txtEDD);
            String stredd = edEDD.getText().toString().trim();
            edremrk = (TextInputEditText) addproduct.findViewById(R.id.txtRemarks);
            String strremrk = edremrk.getText().toString().trim();
            chkHanger = (CheckBox) addproduct.findViewById(R.id.chkHanger);
            chkGarment = (CheckBox) addproduct.findViewById(R.id.chkGarment);
            String strhanger = "0";
            String strgarment = "0";
            // Checkbox states become "1"/"0" strings, the same values FillValuesFabric reads back.
            if (chkHanger.isChecked()) {
                strhanger = "1";
                }
            if (chkGarment.isChecked()) {
                strgarment = "1";
            }

            //For Order Booking/Stock Sale/Yardage Request/Designer Request/Hanger Request/Requirements/Sample Feedback & Stock Sale Feedback
            if (strpur.equals("01960") ||
                    strpur.equals("01963") ||
                    strpur.equals("01964") ||
                    strpur.equals("01988") ||
                    strpur.equals("01965") ||
                    strpur.equals("01970") ||
                    strpur.equals("02007") ||
                    strpur.equals("02064") || //Hanger Request
                    strpur.equals("01976")) {

                // For the listed codes the style must be known and not already used by an earlier
                // row.
                if (strstyle.isEmpty()) {
                    input_layout_style.setError("Enter Style");
                    edstyle.requestFocus();
                    return false;
                } else if (arrStyle.indexOf(edstyle.getText().toString().trim()) == -1) {
                    input_layout_style.setError("Invalid Style");
                    edstyle.requestFocus();
                    return false;
                } else if (arr_prod.size()>0 && (arr_prod.indexOf(edstyle.getText().toString().trim()) != -1)) {
                    input_layout_style.setError("Duplicate Style");
                    edstyle.requestFocus();
                    return false;
                } else {
                    input_layout_style.setErrorEnabled(false);
                }
            }
            //Sampling Requests
            if (strpur.equals("01958")) {

                if (strstyle.isEmpty()) {
                    input_layout_style.setError("Enter Style");
                    edstyle.requestFocus();
                    return false;
                } else if (arrStyle.indexOf(edstyle.getText().toString().trim()) == -1) {
                    input_layout_style.setError("Invalid Style");
                    edstyle.requestFocus();
                    return false;
                } else if (arr_prod.size()>0 && (arr_prod.indexOf(edstyle.getText().toString().trim()) != -1)) {
                    input_layout_style.setError("Duplicate Style");
                    edstyle.requestFocus();
                    return false;
                } else if (strSampleType.isEmpty()) {
                    sprSampleType.setError("Select Sample Type");
                    sprSampleType.requestFocus();
                    return false;
                } else if (strSampleType.equals("Y")){
                    // Sample type "Y" is rejected for code 01958; the code 01976 branch below
                    // writes "Y" itself as the sample type.
                    sprSampleType.setError("Invalid Sample Type");
                    sprSampleType.requestFocus();
                    return false;
                } else if (strmtrs.isEmpty()) {
                    input_layout_mtrs.setError("Enter Qty");
                    edmtrs.requestFocus();
                    return false;
                } else if (Double.parseDouble(strmtrs)<=0) {
                    // Same quantity rule as the non-Fabric check: above 0 and at most two
                    // characters.
                    input_layout_mtrs.setError("Invalid Qty");
                    edmtrs.requestFocus();
                    return false;
                } else if (edmtrs.getText().toString().trim().length()>2) {
                    input_layout_mtrs.setError("Invalid Qty");
                    edmtrs.requestFocus();
                    return false;
                } else {
                    input_layout_style.setErrorEnabled(false);
                }
            }

            //For Order Booking/Stock Sale/Sample Request
            if (strpur.equals("01960") ||
                    strpur.equals("01964") ||
                    strpur.equals("01963")) {

                if (strmtrs.isEmpty()) {
                    input_layout_mtrs.setError("Enter Meters");
                    edmtrs.requestFocus();
                    return false;
                } else if (Double.parseDouble(strmtrs)<=0) {
                    input_layout_mtrs.setError("Invalid Meters");
                    edmtrs.requestFocus();
                    return false;
                } else {
                    input_layout_mtrs.setErrorEnabled(false);
                }
            }
            //For Yardage Request
            if (strpur.equals("01976")) {
                if (strmtrs.isEmpty()) {
                    input_layout_mtrs.setError("Enter Meters");
                    edmtrs.requestFocus();
                    return false;
                } else if (Double.parseDouble(strmtrs)<=0 || Double.parseDouble(strmtrs)>50) {
                    // Yardage metres must be above 0 and at most 50: "50" passes, while "0" and
                    // "50.5" fail.
                    input_layout_mtrs.setError("Invalid Meters");
                    edmtrs.requestFocus();
                    return false;
                } else {
                    input_layout_mtrs.setErrorEnabled(false);
                }
            }

            //For Order Booking/Stock Sale/Sample Request/Designer Request/Yardage Request
            if (strpur.equals("01960") ||
                    strpur.equals("01964") ||
                    strpur.equals("01963") ||
                    strpur.equals("01976") ||
                    strpur.equals("01988")) {

                if (strrate.isEmpty()) {
                    input_layout_rate.setError("Enter Rate");
                    edrate.requestFocus();
                    return false;
                } else if (Integer.parseInt(strrate)<=0) {
                    input_layout_rate.setError("Invalid Rate");
                    edrate.requestFocus();
                    return false;
                } else {
                    input_layout_rate.setErrorEnabled(false);
                }
            }
            //For Order Booking/Sample Request
            if (strpur.equals("01964") ||
                    strpur.equals("01960")) {

                if (stredd.isEmpty()) {
                    input_layout_EDD.setError("Enter Expected Delivery Days");
                    edEDD.requestFocus();
                    return false;
                } else {
                    input_layout_EDD.setErrorEnabled(false);
                }
            }

            //Validate Hanger/Garment
            if (strpur.equals("02064")) {
                // Code 02064 needs at least one of hanger or garment ticked; the error is shown on
                // the style field.
                if (strhanger.equals("0") && strgarment.equals("0")){
                    input_layout_style.setError("Select either Hanger or Garment Sample");
                    edstyle.requestFocus();
                    return false;
                }
                else {
                    input_layout_style.setErrorEnabled(false);
                }
            }

            // Each purpose appends exactly one value to all nine lists; values a purpose does not
            // use are "0" or empty.
            if (strpur.equals("01960")) {
                Log.d("Order Booking", strstyle);
                arr_prod.add(strstyle);
                arr_pid.add(""); //Product ID
                arr_stype.add("");
                arr_qty.add(strmtrs);
                arr_rate.add(strrate);
                arr_edd.add(stredd);
                arr_rem.add("");
                arr_hanger.add("0");
                arr_garments.add("0");
            } else if (strpur.equals("01958")) {
                arr_prod.add(strstyle);
                arr_pid.add(""); //Product ID
                arr_stype.add(strSampleType);
                arr_qty.add(strmtrs);
                arr_rate.add("0");
                arr_edd.add("0");
                arr_rem.add(strremrk);
                arr_hanger.add("0");
                arr_garments.add("0");
            } else if (strpur.equals("01976")) {
                Log.d("Yardage Request", strstyle);
                arr_prod.add(strstyle);
                arr_pid.add(""); //Product ID
                arr_stype.add("Y");
                arr_qty.add(strmtrs);
                arr_rate.add(strrate);
                arr_edd.add("0");
                arr_rem.add(strremrk);
                arr_hanger.add("0");
                arr_garments.add("0");
            } else if (strpur.equals("01963")) {
                Log.d("Stock Sales", strstyle);
                //Stock Sale
                arr_prod.add(strstyle);
                arr_pid.add(""); //Product ID
                arr_stype.add("");
                arr_qty.add(strmtrs);
                arr_rate.add(strrate);
                arr_edd.add("0");
                arr_rem.add("");
                arr_hanger.add("0");
                arr_garments.add("0");
            } else if (strpur.equals("01964")) {
                //Sample Request
                arr_prod.add(strstyle);
                arr_pid.add(""); //Product ID
                arr_stype.add("");
                arr_qty.add(strmtrs);
                arr_rate.add(strrate);
                arr_edd.add(stredd);
                arr_rem.add("");
                arr_hanger.add("0");
                arr_garments.add("0");
            }

            else if (strpur.equals("01970")) {
                //Sampling Feedback
                arr_prod.add(strstyle);
                arr_pid.add(""); //Product ID
                arr_stype.add("");
                arr_qty.add("0");
                arr_rate.add("0");
                arr_edd.add("0");
                arr_rem.add("");
                arr_hanger.add("0");
                arr_garments.add("0");
            }
            else if (strpur.equals("02007")) {
                //Stock Sale Feedback
                arr_prod.add(strstyle);
                arr_pid.add(""); //Product ID
                arr_stype.add("");
                arr_qty.add("0");
                arr_rate.add("0");
                arr_edd.add("0");
                arr_rem.add("");
                arr_hanger.add("0");
                arr_garments.add("0");
            }
            else if (strpur.equals("02064")) {
                //Hanger Request
                arr_prod.add(strstyle);
                arr_pid.add("");
                arr_stype.add("");
                arr_qty.add("0");
                arr_rate.add("0");
                arr_edd.add("0");
                arr_rem.add("");
                arr_hanger.add(strhanger);
                arr_garments.add(strgarment);
            }
            else if (strpur.equals("01965")) {
                //Requirement
                arr_prod.add(strstyle);
                arr_pid.add(""); //Product ID
                arr_stype.add("");
                arr_qty.add("0");
                arr_rate.add(strrate);
                arr_edd.add("0");
                arr_rem.add("");
                arr_hanger.add("0");
                arr_garments.add("0");
            }
            else if (strpur.equals("01988")) {
                //Designer Request
                arr_prod.add(strstyle);
                arr_pid.add(""); //Product ID
                arr_stype.add("");
                arr_qty.add("0");
                arr_rate.add(strrate);
                arr_edd.add("0");
                arr_rem.add("");
                arr_hanger.add("0");
                arr_garments.add("0");
            }
            else {
                // Unlisted purposes append placeholders so the nine lists stay aligned with the
                // rows.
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
     * Resets the form to a fresh entry: today's date, blank fields, existing-party mode, no
     * product rows and a hidden add button. The purpose and channel text are left unchanged. Any
     * exception is logged rather than shown.
     */
    private void ClearAll() {

        // Also dismisses the shared progress dialog, since the create task's success path calls
        // this.
        try {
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
            Log.d("Clear ", "imgAddStyle");

        } catch (Exception e) {
            Log.d("Exception ", e.getMessage());
        }
    }

    /**
     * Loads one record (header "H" and detail rows "D") for IsoDocNo and fills the form. ErrMsg is
     * set to "Clear" before the request and replaced with an error text on any failure;
     * onPostExecute fills the widgets only while it still reads "Clear".
     */
    private class getActivityforEditing extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The device id is appended raw after "deviceid="; the later space replacement is the
            // only escaping it receives.
            editurl = editurl+DeviceID;

            try {
                editurl = editurl + "&task=" + isTask +
                        "&isodocno=" + URLEncoder.encode(IsoDocNo, "UTF-8") +
                        "&style=" + URLEncoder.encode(ProceedStyle, "UTF-8");
                // Same '+' to %20 step as the create URL. A failure here only shows a toast, and
                // the request still goes out with whatever editurl holds.
                editurl = editurl.replace("+", "%20");
                Log.d("Edit URL", editurl);
            } catch (Exception e) {
                Toast.makeText(getActivity(), "Wrong Entry (URL)...", Toast.LENGTH_SHORT).show();
            }

            editurl = editurl.replace(" ", "%20");

            Log.d("forEditing  : ", editurl);

            prgMDialog.setMessage("Fetching Request ..... ");
            prgMDialog.show();
            // "Clear" is the success marker checked in onPostExecute.
            ErrMsg = "Clear";
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            try {
                ServiceHandler sh = new ServiceHandler();
                // A null response is reported as a connection problem; JSON errors and other
                // exceptions get distinct "Error 1"/"Error 2" prefixes, so the snackbar shows
                // which stage failed.
                String jsonStr = sh.makeServiceCall(editurl, ServiceHandler.GET);

                if (jsonStr != null) {
                    try {

                        JSONObject jsonObj = new JSONObject(jsonStr);
                        Log.d("In Background  : ", "1");
                        JSONObject getdata = jsonObj.getJSONObject("MM");
                        Log.d("In Background  : ", "2");
                        MMH = getdata.getJSONArray("H");
                        Log.d("In Background  : ", "3");
                        // Fields are overwritten on each iteration, so with several header
                        // elements the last one wins.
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
                            // getBoolean turns "new" into a boolean, stored as "true" or "false"
                            // and compared as a string in onPostExecute.
                            strnew = String.valueOf(c.getBoolean("new"));
                            strpur = c.getString("pur");
                            strmode = c.getString("mode");
                            strnfd = c.getString("nfd");
                            strcha = c.getString("cha");
                            Log.d("strnew : ", strnew);
                        }

                        MMD = getdata.getJSONArray("D");
                        Log.d("In Background  : ", "2");
                        // Detail rows are appended to the nine lists in response order, which
                        // becomes the on-screen row order. Grade arrives on every detail row, and
                        // the last row's grade is kept.
                        for (int j = 0; j < MMD.length(); j++) {

                            JSONObject d = MMD.getJSONObject(j);

                            arr_prod.add(d.getString("style"));
                            arr_pid.add(d.getString("pid"));
                            arr_stype.add(d.getString("st"));
                            arr_qty.add(d.getString("mtrs"));
                            arr_rate.add(d.getString("rate"));
                            arr_edd.add(d.getString("edd"));
                            arr_rem.add(d.getString("rem"));
                            arr_hanger.add(d.getString("hang"));
                            arr_garments.add(d.getString("garm"));
                            strgrade = d.getString("grade");
                        }

                    } catch (final JSONException e) {
                        // A JSON error stops parsing; lists may already hold some appended rows,
                        // but onPostExecute does not fill the form.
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
        protected void onPostExecute(Void result) {
            Log.d("Error ", ErrMsg);
            super.onPostExecute(result);
            // On failure the dialog closes, the error appears in a snackbar and none of the loaded
            // values are copied into the form.
            if (!ErrMsg.equals("Clear")) {
                prgMDialog.dismiss();
                showSnackbar(ErrMsg);
                return;
            }

            txtAgenda.setText(stragenda);
            Log.d("Msg : ", "1111");
            Log.d("party : ", strparty);
            Log.d("strnew : ", strnew);

            // A new party restores the toggle and the free-text field; the channel dropdown is
            // shown only for Fabric, and its text is restored for Fabric whether or not the party
            // is new.
            if (strnew.equals("true")) {
                txtNewParty.setText(strparty);
                lseNew.setOn(true);
                SelID = "1";
                inputLayoutNewParty.setVisibility(View.VISIBLE);
                inputLayoutParty.setVisibility(View.GONE);
                if (Commodity.equals("Fabric")) {
                    sprChannel.setVisibility(View.VISIBLE);
                }
                else {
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
            }
            else {
                chkTechLabel.setChecked(false);
            }

            sprMode.setText(strmode);
            sprGrade.setText(strgrade);
            // Setting the purpose fires the purpose watcher, which refreshes the layout and may
            // add a first row; the FillValues* call below clears all rows before rebuilding, so
            // that extra row does not stay.
            sprPurpose.setText(strpur);
            Log.d("Msg : ", "3333");
            txtNFD.setText(strnfd);
            // Reset before the rebuild; deleteProducts inside FillValues* resets it again.
            addProduct_count=0;

            Log.d("Msg : ", Commodity);

            if (Commodity.equals("Fabric")) {
                FillValuesFabric();
            }
            else {
                FillValues();
            }
            // Template modes keep the party, contact and product details but start with today's
            // date and blank time, duration, agenda and followup days; mode "1" restores the
            // record's own date, time and duration.
            if (EditActivity.equals("2") || EditActivity.equals("3")) {
                dtpDate.setText(dateFormatter.format(newDate.getTime()));
                dtpFTime.setText("");
                txtDuration.setText("");
                txtAgenda.setText("");
                txtNFD.setText("");
            }
            else {
                dtpDate.setText(strmdate);
                dtpFTime.setText(strftime);
                txtDuration.setText(strduration);
            }
            prgMDialog.dismiss();
            Log.d("Msg : ", "End Post Execute");

        }
    }

    /**
     * Sends mmurl and reports the answer. The server's "msg" text is always shown; its "err"
     * value, stored in msg, decides success: only "0" clears the form or moves on, and any other
     * value keeps the entries for correction.
     */
    private class CreateMM extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d("Create URL ", mmurl);

            prgMDialog.setMessage("Sending Request ..... ");
            prgMDialog.show();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // msg starts empty, so a failed request or unparsable response never matches "0".
            msg = "";

            try {
                ServiceHandler sh = new ServiceHandler();
                String jsonStr = sh.makeServiceCall(mmurl, ServiceHandler.GET);

                if (jsonStr != null) {
                    try {
                        JSONObject jsonObj = new JSONObject(jsonStr);
                        // With several array elements the last one's "msg" and "err" are kept.
                        SOMsg = jsonObj.getJSONArray("MM");
                        for (int i = 0; i < SOMsg.length(); i++) {
                            JSONObject c = SOMsg.getJSONObject(i);
                            ErrMsg = c.getString("msg");
                            msg = c.getString("err");
                        }
                    } catch (final JSONException e) {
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
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            prgMDialog.dismiss();
            showSnackbar(ErrMsg);
            Log.d("Msg : ", ErrMsg);
            if ("0".equals(msg)) {
                Log.d("Msg : ", "11");
                // When the row count equals MaxStyleEntries, the user may continue with the same
                // header; otherwise the form is cleared and the screen may change straight away.
                if (addProduct_count==MaxStyleEntries) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getActivity().getTitle());
                    builder.setIcon(R.mipmap.ic_launcher);
                    builder.setMessage("Proceed with Same Terms?");

                    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Yes switches to a fresh create (mode "0", no style, no document
                            // number) and replaces the rows with one empty row, while the header
                            // fields keep their values.
                            EditActivity = "0";
                            ProceedStyle = "";
                            IsoDocNo = "";
                            deleteProducts();
                            addProduct_count = 0;
                            addNewProduct();
                        }
                    });

                    builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // No clears the form and, for modes "1" to "3", replaces the screen; a
                            // fresh create stays on the blank form.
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
                    // Below the limit the same clear-and-leave path runs without asking.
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
                Log.d("Product Count : ", addProduct_count.toString());
            }
        }
    }

    /**
     * Shows msg over the activity's content view for a long duration, with the text drawn in amber
     * (RGB 255, 193, 7) and in capitals.
     */
    public void showSnackbar(String msg) {
        Snackbar snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), msg, Snackbar.LENGTH_LONG);
        snackbar.show();
        View snackbarView = snackbar.getView();
        TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
        // The text view is looked up by the Material snackbar_text id inside the snackbar's view.
        textView.setTextColor(Color.rgb(255, 193, 7));
        textView.setAllCaps(true);
        snackbar.show();
    }
    /**
     * Asks the input method to hide the soft keyboard using the window tokens of several header
     * fields; the create and cancel buttons and the add-row button call it before validation or
     * dialogs.
     */
    private void HideKeyBoard() {
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(txtParty.getWindowToken(), 0);
            inputManager.hideSoftInputFromWindow(txtNewParty.getWindowToken(), 0);
            inputManager.hideSoftInputFromWindow(dtpDate.getWindowToken(), 0);
            inputManager.hideSoftInputFromWindow(txtCity.getWindowToken(), 0);
            inputManager.hideSoftInputFromWindow(txtCP.getWindowToken(), 0);
            inputManager.hideSoftInputFromWindow(txtCN.getWindowToken(), 0);
            inputManager.hideSoftInputFromWindow(txtAgenda.getWindowToken(), 0);
    }

}
