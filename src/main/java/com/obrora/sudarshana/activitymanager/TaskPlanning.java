/*
 * Fragment form for planning a task: a date, an existing party (autocompleted from lists in the
 * application object) or a new party with a channel, city, contact, mode, purpose and agenda, sent
 * to a server as a GET request. The EditTask argument picks the mode. "1" and "2" first load the
 * task named by IsoDocNo through getTaskforEditing and prefill the form, and "2" also locks the
 * party fields, resets the date and agenda and limits the purposes. Any other value starts with an
 * empty form. On Create, validate runs, the CreateTask method builds mmurl and asks for
 * confirmation, and the CreateTask AsyncTask sends it and reads the reply. Both background tasks
 * share prgTDialog, ErrMsg and the str* fields with the UI thread, and a successful send replaces
 * the fragment with ViewTask or Home depending on the mode.
 */
package com.obrora.sudarshana.activitymanager;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.github.angads25.toggle.LabeledSwitch;
import com.github.angads25.toggle.interfaces.OnToggledListener;
import com.google.android.material.snackbar.Snackbar;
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

public class TaskPlanning extends Fragment  {
    /**
     * SelID is "0" while an existing party is used and "1" while a new party is entered; validate,
     * CreateTask and the "new" URL parameter all read it, so it must stay in step with the lstNew
     * switch.
     */
    private String EditTask, DeviceID,User, SelID, IsoDocNo;
    /**
     * ErrMsg is written by both background tasks and shown to the user afterwards;
     * getTaskforEditing uses the value "Clear" as a marker meaning no error occurred.
     */
    String PHPPage,ErrMsg,Commodity,blockCharacters,url;
    /**
     * mmurl is built by the CreateTask method and read later by the CreateTask AsyncTask, so it
     * must be set before that task runs; msg receives the server's "err" field, where "0" means
     * success.
     */
    private String mmurl,createurl,editurl,msg;
    private Calendar minDate;
    private LabeledSwitch lstNew;
    private RelativeLayout btnCreate,btnCancel;
    private EditText dtptDate;
    /**
     * Default task date: tomorrow, computed once in onCreateView and reused by ClearAll and by
     * follow-up mode in getTaskforEditing.
     */
    private Calendar newDate;
    private TextInputLayout inputLayouttDate,inputLayouttParty,inputLayouttNewParty,inputLayouttCity,inputLayouttAgenda,inputLayouttCP,inputLayouttCN;
    private EditText txttNewParty,txttCity,txttAgenda,txttCP,txttCN;
    private android.widget.ArrayAdapter<String> adapter;
    private AutoCompleteTextView txttParty;
    private MaterialBetterSpinner sprtChannel,sprtMode,sprtPurpose;
    /**
     * Used both as the request code for the contacts permission and as the request code for the
     * contact picker activity.
     */
    private  final int PICK_CONTACT=50;
    private  ImageButton imgtPhoneBook;
    private ProgressDialog prgTDialog;
    private SimpleDateFormat dateFormatter;
    /**
     * Filled in doInBackground of getTaskforEditing and applied to the views in onPostExecute;
     * strmdate also sets the picker's lower bound in mode "2".
     */
    private String stragenda,strparty,strcity,strcp,strcn,strnew,strpur,strmode,strmdate,strcha; //Variables for Edit
    /**
     * The lists come in parallel pairs matched by index: arrtChannel with arrtChannelCode,
     * arrtPurpose with arrtPurposeCode, arrParty with arrCity. A lookup takes indexOf on the
     * display list and reads the same position in its partner.
     */
    private ArrayList<String> arrtMode= new ArrayList<String>();
    private ArrayList<String> arrtPurpose= new ArrayList<String>();
    private ArrayList<String> arrtPurposeCode= new ArrayList<String>();
    private ArrayList<String> arrSampleType= new ArrayList<String>();
    private ArrayList<String> arrParty= new ArrayList<String>();
    private ArrayList<String> arrCity= new ArrayList<String>();
    private ArrayList<String> arrtChannel= new ArrayList<String>();
    private ArrayList<String> arrtChannelCode = new ArrayList<String>();
    /**
     * Both start at the moment the fragment instance is created; onCreateView shifts mminDate by
     * one day and mmaxDate by 30 days to give the picker's normal window.
     */
    final Calendar mmaxDate = Calendar.getInstance();
    final Calendar mminDate = Calendar.getInstance();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("On Create ","Task Planning");
        super.onCreate(savedInstanceState);
    }
    @Override
    public void onDestroy()
    {
        Log.d("Destroy ","Task Planning") ;
        // Dismisses the shared progress dialog so it does not outlive the fragment's window if a
        // background task is still running.
        prgTDialog.dismiss();
        super.onDestroy();
    }
    private JSONArray JT = null;
    private JSONArray SOMsg = null;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_task, container, false);
        // Locks the host activity to portrait while this form is shown.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Log.d("On CreateView ","Task Planning") ;
        // The fragment needs arguments with "EditTask" and "IsoDocNo"; EditTask is compared with
        // equals throughout, so it must not be null.
        EditTask = getArguments().getString("EditTask");
        IsoDocNo = getArguments().getString("IsoDocNo");

        // Lookup lists, user, device and server page name come from the application object; the
        // lists are referenced directly, not rebuilt here.
        Globals g = (Globals) getActivity().getApplicationContext();
        DeviceID=g.getDeviceID();
        User=g.getUserName();
        arrtChannel=g.getarrChannel();
        arrtChannelCode=g.getarrChannelCode();
        arrParty=g.getarrParty();
        arrtMode=g.getarrMode();
        arrtPurpose=g.getarrtPurpose();
        arrtPurposeCode=g.getarrtPurposeCode();
        arrCity=g.getarrCity();
        Commodity=g.getCommodity();
        PHPPage=g.getPHPPage();
        blockCharacters=g.getBlockCharacters();
        createurl="https://activity-server.example/ActivityManager/"+PHPPage+"?flag=CreateTask";
        editurl="https://activity-server.example/ActivityManager/"+PHPPage+"?flag=getTaskforIsoDocNo&deviceid=";

        // One non-cancellable progress dialog is shared by both AsyncTasks, and each changes its
        // message before showing it.
        prgTDialog = new ProgressDialog(getActivity());
        prgTDialog.setCancelable(false);

        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle("  Task Planning");
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setIcon(R.drawable.ic_task);
        inputLayouttDate = (TextInputLayout) rootView.findViewById(R.id.input_layout_tDate);
        inputLayouttParty = (TextInputLayout) rootView.findViewById(R.id.input_layout_tParty);
        inputLayouttNewParty = (TextInputLayout) rootView.findViewById(R.id.input_layout_tNewParty);
        inputLayouttCity = (TextInputLayout) rootView.findViewById(R.id.input_layout_tCity);
        inputLayouttCP = (TextInputLayout) rootView.findViewById(R.id.input_layout_tCP);
        inputLayouttCN = (TextInputLayout) rootView.findViewById(R.id.input_layout_tCN);
        inputLayouttAgenda = (TextInputLayout) rootView.findViewById(R.id.input_layout_tAgenda);
        // Starts in existing-party mode to match the switch's initial off state and the hidden
        // new-party layout set below.
        SelID="0";
        try {
            lstNew = (LabeledSwitch) rootView.findViewById(R.id.lstNew);
            lstNew.setOnToggledListener(new OnToggledListener() {
                @Override
                public void onSwitched(LabeledSwitch labeledSwitch, boolean isOn) {
                    if (isOn) {
                        SelID="1";
                        inputLayouttNewParty.setVisibility(View.VISIBLE);
                        inputLayouttParty.setVisibility(View.GONE);
                        // The channel spinner only matters for a new party, since validate and
                        // CreateTask read it only when SelID is "1".
                        sprtChannel.setVisibility(View.VISIBLE);

                    } else {
                        SelID="0";
                        inputLayouttParty.setVisibility(View.VISIBLE);
                        inputLayouttNewParty.setVisibility(View.GONE);
                        // INVISIBLE rather than GONE keeps the spinner's space in the layout, so
                        // the fields below do not shift when the switch flips.
                        sprtChannel.setVisibility(View.INVISIBLE);
                    }
                }
            });
        }
        catch (Exception e)
        {
            Log.d("Error : ",e.getMessage());
        }
        sprtChannel = (MaterialBetterSpinner) rootView.findViewById(R.id.sprtChannel);
        // Every channel entry is enabled and drawn with the default style.
        adapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_dropdown_item_1line, arrtChannel) {
            @Override
            public boolean isEnabled(int position) {
                    return true;
            }

            @Override
            public View getDropDownView(int position, View convertView,ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                TextView tv = (TextView) view;
                return view;
            }
        };
        sprtChannel.setAdapter(adapter);
        sprtChannel.setVisibility(View.INVISIBLE);
        txttParty = (AutoCompleteTextView ) rootView.findViewById(R.id.txttParty);
        ArrayAdapter<String> autoCompleteAdapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_list_item_1,
                arrParty);
        txttParty.setAdapter(autoCompleteAdapter);

        // Suggestions appear after the first typed character.
        txttParty.setThreshold(1);

        txttParty.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String selection = (String) parent.getItemAtPosition(position);
                txttParty.setText(selection);
                // The city is filled from arrCity at the position the chosen party has in
                // arrParty, which relies on the two lists being parallel; indexOf takes the first
                // match if a party name repeats.
                txttCity.setText(arrCity.get(arrParty.indexOf(selection)));
            }
        });
        txttNewParty = (EditText) rootView.findViewById(R.id.txttNewParty);
        inputLayouttNewParty.setVisibility(View.GONE);
        txttCity = (EditText) rootView.findViewById(R.id.txttCity);
        txttCP = (EditText) rootView.findViewById(R.id.txttCP);
        txttCN= (EditText) rootView.findViewById(R.id.txttCN);
        // Asks for contact access each time the view is built, before the phone-book button can be
        // used; the answer arrives in onRequestPermissionsResult.
        EnableRuntimePermission();
        imgtPhoneBook = (ImageButton) rootView.findViewById(R.id.imgtPhoneBook) ;
        imgtPhoneBook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The chosen contact comes back to onActivityResult with the same PICK_CONTACT
                // code.
                Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                startActivityForResult(intent, PICK_CONTACT);
            }
        });
        txttAgenda = (EditText) rootView.findViewById(R.id.txttAgenda);

        dateFormatter = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
        dtptDate = (EditText) rootView.findViewById(R.id.dtptDate);
        // With no input type and the touch listener below returning true, the field never opens a
        // keyboard; the date can only be changed through the picker.
        dtptDate.setInputType(InputType.TYPE_NULL);



        final Calendar c = Calendar.getInstance();
        Log.d("Time","1");
         mminDate.add(Calendar.DATE, 1);

        mmaxDate.add(Calendar.DATE, 30);
        int mYear = c.get(Calendar.YEAR);
        int mMonth = c.get(Calendar.MONTH);
        int mDay = c.get(Calendar.DAY_OF_MONTH);
        Log.d("Current Month",String.valueOf(mMonth));
         // Only year, month and day are set, so the time of day from getInstance is kept, and
         // adding one day gives tomorrow, the first date the normal picker window allows.
         newDate = Calendar.getInstance();
         newDate.set(mYear, mMonth, mDay);
         newDate.add(Calendar.DATE, 1);
         dtptDate.setText(dateFormatter.format(newDate.getTime()));
        dtptDate.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent event)
            {
                // The picker opens when the finger lifts, so a single tap opens only one dialog.
                if (MotionEvent.ACTION_UP == event.getAction())
                {
                    final Calendar c = Calendar.getInstance();
                    int mYear = c.get(Calendar.YEAR);
                    int mMonth = c.get(Calendar.MONTH);
                    int mDay = c.get(Calendar.DAY_OF_MONTH);

                    // The dialog starts on today's date, and the chosen date is written back in
                    // the same dd-MM-yyyy format used by validate and the server request.
                    DatePickerDialog dialog=new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int years, int monthOfYear, int dayOfMonth) {
                            Calendar newDate = Calendar.getInstance();
                            newDate.set(years, monthOfYear, dayOfMonth);
                            dtptDate.setText(dateFormatter.format(newDate.getTime()));
                        }
                    }, mYear, mMonth, mDay);

                    dialog.setTitle("Select date");
                    // This upper bound of now stays only in mode "2"; the else branch below
                    // replaces it with 30 days ahead.
                    dialog.getDatePicker().setMaxDate(System.currentTimeMillis());

                    if (EditTask.equals("2") && strmdate!=null) {
                        // Follow-up tasks may not be dated before the original task (dd-MM-yyyy)
                        int currentDate=Integer.valueOf(strmdate.substring(0,2));
                        // Positions follow dd-MM-yyyy: characters 0-1 are the day, 3-4 the month
                        // and 6-9 the year. One is subtracted from the month because Calendar
                        // counts January as 0, so "11" becomes 10.
                        int currentMonth=Integer.valueOf(strmdate.substring(3,5))-1;
                        int currentYear = Integer.valueOf(strmdate.substring(6,10));
                        minDate =  Calendar.getInstance();
                        minDate.set(currentYear, currentMonth, currentDate);
                        dialog.getDatePicker().setMinDate(minDate.getTimeInMillis());
                    } else {
                        // Outside mode "2" the window runs from tomorrow to 30 days ahead; a task
                        // cannot be planned for today.
                        dialog.getDatePicker().setMinDate(mminDate.getTimeInMillis());
                        dialog.getDatePicker().setMaxDate(mmaxDate.getTimeInMillis());
                    }
                    dialog.show();
                }
            return true;
            }
        });
        Log.d("Mode","2");
        sprtMode = (MaterialBetterSpinner) rootView.findViewById(R.id.sprtMode);
        ArrayAdapter<String> Ad = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_list_item_1,
                arrtMode);
        sprtMode.setAdapter(Ad);
        Log.d("Purpose","2");
        sprtPurpose = (MaterialBetterSpinner) rootView.findViewById(R.id.sprtPurpose);
        adapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_dropdown_item_1line, arrtPurpose) {

            @Override
            public boolean isEnabled(int position) {
                boolean flag;
                // In mode "2" only the purposes whose code is "01963" or "01960" can be selected
                // from the dropdown; in every other mode all entries are selectable.
                if(EditTask.equals("2")) {
                    Log.d("Purpose Code", arrtPurposeCode.get(position).toString());
                    if (arrtPurposeCode.get(position).equals("01963") || arrtPurposeCode.get(position).equals("01960")) {
                        flag = true;
                        Log.d("Purpose True", arrtPurpose.get(position).toString());
                    } else {
                        flag = false;
                        Log.d("Purpose Code False", arrtPurpose.get(position).toString());
                    }
                }
                else {
                    flag = true;
                }
                return flag;
            }

            @Override
            public View getDropDownView(int position, View convertView,
                                        ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                TextView tv = (TextView) view;
                // Grey out the purposes that cannot be chosen for a follow-up task
                if(EditTask.equals("2")){
                    if (arrtPurposeCode.get(position).equals("01963") || arrtPurposeCode.get(position).equals("01960")) {
                        tv.setTextColor(Color.BLACK);
                    } else {
                        tv.setTextColor(Color.GRAY);
                    }
                }
                else{
                    tv.setTextColor(Color.BLACK);
                }
                return view;
            }


        };
        sprtPurpose.setAdapter(adapter);

        // Mode "1" loads the saved task so it can be edited with all fields still open.
        if(EditTask.equals("1"))
        {
            new getTaskforEditing().execute();
        }
        if(EditTask.equals("2"))
        {
            // The party fields are locked right away, while the values themselves arrive later in
            // getTaskforEditing's onPostExecute.
            new getTaskforEditing().execute();
            txttParty.setEnabled(false);
            txttNewParty.setEnabled(false);
            lstNew.setEnabled(false);
            txttCity.setEnabled(false);
        }
        Log.d("Log : ","Before Create button");
        btnCreate = (RelativeLayout) rootView.findViewById(R.id.btntCreate);
        btnCreate.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        // The button's colour is switched by hand on press and release to show
                        // touch feedback on a plain layout.
                        btnCreate.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                        break;

                    case MotionEvent.ACTION_UP:
                        btnCreate.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                        HideKeyBoard();
                        // Validation runs on release; the request is built only when every check
                        // passes.
                        if (validate()) {
                            Log.d("Before CreateTask :", "test");
                            CreateTask();
                        }
                        break;
                }

                return true;
            }
        });
        btnCancel = (RelativeLayout) rootView.findViewById(R.id.btntCancel);
        btnCancel.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        btnCancel.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                        break;

                    case MotionEvent.ACTION_UP:
                        btnCancel.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                        HideKeyBoard();
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(getActivity().getTitle());
                        builder.setIcon(R.mipmap.ic_launcher);
                        //Setting message manually and performing action on button click
                        builder.setMessage("Sure to Cancel?")
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // On a confirmed cancel, mode "1" returns to ViewTask,
                                        // mode "2" returns to Home, and a new task only has its
                                        // form cleared.
                                        if(EditTask.equals("1")) {
                                            ViewTask ActViewTask = new ViewTask();
                                            FragmentManager fragMap = getActivity().getSupportFragmentManager();
                                            fragMap.beginTransaction().replace(R.id.flContent, ActViewTask).commit();
                                        }
                                        else
                                        {
                                            if(EditTask.equals("2")) {
                                                Home Dash = new Home();
                                                FragmentManager fragMap = getActivity().getSupportFragmentManager();
                                                fragMap.beginTransaction().replace(R.id.flContent, Dash).commit();
                                            }
                                            else {
                                                ClearAll();
                                            }
                                        }
                                    }
                                })
                                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        //  Action for 'NO' Button
                                        dialog.dismiss();
                                    }
                                });
                        //Creating dialog box
                        AlertDialog alert = builder.create();
                        alert.show();
                        break;
                }

                return true;
            }
        });
        return rootView;
    }

    public void EnableRuntimePermission(){
        Log.d("Log : ","1");
        // Runtime permission requests exist only from Android 6.0 (API 23); older versions grant
        // permissions at install time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[]{android.Manifest.permission.READ_CONTACTS},PICK_CONTACT);
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        switch (requestCode) {
            case PICK_CONTACT:

                // An empty result array, as when the request is interrupted, counts as denied.
                boolean ContactsPermission = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

                if (!ContactsPermission) {
                    Toast.makeText(getActivity(), "Permission denied to access CONTACTS.", Toast.LENGTH_LONG).show();

                }
                break;
        }
    }
    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        if (reqCode == PICK_CONTACT && resultCode == Activity.RESULT_OK) {
            Cursor cursor = getActivity().getContentResolver().query(data.getData(), null, null, null, null);
            // The phone query runs only when the first row exists and HAS_PHONE_NUMBER is "1";
            // otherwise the contact fields stay as they were.
            if (cursor.moveToFirst() && cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)).equals("1")) {
                String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                // Phone rows are matched on CONTACT_ID equal to the picked contact's _ID.
                Cursor dall = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id, null, null);
                // Each phone row overwrites the fields, so when a contact has several numbers the
                // last row returned is the one kept.
                while (dall.moveToNext()) {
                    txttCP.setText(name);
                    txttCN.setText(dall.getString(dall.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
                }
                dall.close();
            }
            cursor.close();
        }
    }
    /**
     * Checks run in screen order; the first failure sets an error on its field, moves focus there
     * and returns false, so only one error shows at a time.
     */
    private boolean validate() {

        if (dtptDate.getText().toString().trim().isEmpty()) {
            inputLayouttDate.setError("Enter Date");
            dtptDate.requestFocus();
            return false;
        } else {
            inputLayouttDate.setErrorEnabled(false);
        }
        // An existing party must match an entry in arrParty exactly after trimming; a new party
        // needs a name and a channel instead.
        if (SelID.equals("0")) {
            if (txttParty.getText().toString().trim().isEmpty()) {
                inputLayouttParty.setError("Enter Party");
                txttParty.requestFocus();
                return false;
            } else {
                if (arrParty.indexOf(txttParty.getText().toString().trim()) == -1) {
                    inputLayouttParty.setError("Party does not exist");
                    txttParty.requestFocus();
                    return false;
                } else {
                    inputLayouttParty.setErrorEnabled(false);
                }
            }
        } else {
            if (txttNewParty.getText().toString().trim().isEmpty()) {
                inputLayouttNewParty.setError("Enter Party");
                txttNewParty.requestFocus();
                return false;
            } else {
                inputLayouttNewParty.setErrorEnabled(false);
            }
            if (sprtChannel.getText().toString().trim().isEmpty()) {
                sprtChannel.setError("Select Channel Definition");
                sprtChannel.requestFocus();
                return false;
            }
        }

        if (txttCity.getText().toString().trim().isEmpty()) {
            inputLayouttCity.setError("Enter City");
            txttCity.requestFocus();
            return false;
        } else {
            inputLayouttCity.setErrorEnabled(false);
        }
        if (sprtMode.getText().toString().trim().isEmpty()) {
            sprtMode.setError("Select Mode of Contact");
            sprtMode.requestFocus();
            return false;
        }
            if (sprtPurpose.getText().toString().trim().isEmpty()) {
                sprtPurpose.setError("Select Purpose");
                sprtPurpose.requestFocus();
                return false;
            }
        // The purpose code is found at the index the selected text has in arrtPurpose.
        String purpose=arrtPurposeCode.get(arrtPurpose.indexOf(sprtPurpose.getText().toString().trim()));
        Log.d("Purpose",purpose);
        // These purposes require a contact person and number
        if(purpose.equals("01958") || purpose.equals("01976")) {
            if (txttCP.getText().toString().trim().isEmpty()) {
                inputLayouttCP.setError("Enter Contact Person");
                txttCP.requestFocus();
                return false;
            } else {
                inputLayouttCP.setErrorEnabled(false);
            }
            if (txttCN.getText().toString().trim().isEmpty()) {
                inputLayouttCN.setError("Enter Contact Number");
                txttCN.requestFocus();
                return false;
            } else if (txttCN.getText().toString().trim().length() < 10) {
                inputLayouttCN.setError("Invalid Contact Number");
                txttCN.requestFocus();
                return false;
            } else {
                inputLayouttCN.setErrorEnabled(false);
            }
        }

        // This also catches a purpose set as text by getTaskforEditing, which bypasses the
        // dropdown's disabled entries, for example a loaded task whose purpose code is neither
        // "01960" nor "01963".
        if(EditTask.equals("2"))
        {
            if(purpose.equals("01960") || purpose.equals("01963"))
            {

            }
            else
            {
                sprtPurpose.setError("Invalid Purpose");
                sprtPurpose.requestFocus();
                return false;
            }
        }

        if (txttAgenda.getText().toString().trim().isEmpty()) {
            inputLayouttAgenda.setError("Enter Agenda");
            txttAgenda.requestFocus();
            return false;
        }
        else {
            inputLayouttAgenda.setErrorEnabled(false);
        }
        return true;
    }
    private void CreateTask(){
        String date=dtptDate.getText().toString().trim();
        String party,cha;
        // An existing party sends an empty channel; a new party sends the code at the index of the
        // chosen channel text.
        if(SelID.equals("0")){
            party=txttParty.getText().toString().trim();
            cha="";
        }
        else{
            party=txttNewParty.getText().toString().trim();
            cha = arrtChannelCode.get(arrtChannel.indexOf(sprtChannel.getText().toString()));
        }
        Log.d("Old Party :", party);
        // Ampersands in party, contact person and agenda are turned into '~' before encoding, so
        // the server receives '~' wherever the user typed '&'.
        party=party.replace('&','~');
        Log.d("Party :", party);
        String city=txttCity.getText().toString().trim();
        String CP=txttCP.getText().toString().trim();
        CP=CP.replace('&','~');
        String CN=txttCN.getText().toString().trim();
        String mode=sprtMode.getText().toString().trim();
        String purcode=arrtPurposeCode.get(arrtPurpose.indexOf(sprtPurpose.getText().toString()));
        String pur=sprtPurpose.getText().toString().trim();
        String agenda=txttAgenda.getText().toString().trim();
        agenda=agenda.replace('&','~');
        Log.d("Purpose Code : ",purcode);
        try {
            // Every value is URL-encoded as UTF-8 and sent as a query parameter, including the
            // mode flag, the selected purpose code (not its text) and the new-party flag SelID.
            mmurl=createurl+"&user="+ URLEncoder.encode(User,"UTF-8")+"&comm="+URLEncoder.encode(Commodity,"UTF-8")+"&edit="+URLEncoder.encode(EditTask,"UTF-8")+"&deviceid="+URLEncoder.encode(DeviceID,"UTF-8")+"&isodocno="+URLEncoder.encode(IsoDocNo,"UTF-8")+"&mdate="+URLEncoder.encode(date,"UTF-8")+"&new="+URLEncoder.encode(SelID,"UTF-8")+"&cha="+URLEncoder.encode(cha,"UTF-8")+"&party="+URLEncoder.encode(party,"UTF-8")+"&city="+URLEncoder.encode(city,"UTF-8")+"&cp="+URLEncoder.encode(CP,"UTF-8")+"&cn="+URLEncoder.encode(CN,"UTF-8")+"&mode="+URLEncoder.encode(mode,"UTF-8")+"&pur="+URLEncoder.encode(purcode,"UTF-8")+"&agenda="+URLEncoder.encode(agenda,"UTF-8");
            // URLEncoder encodes a space as '+', and this turns it into %20: "Main Road" becomes
            // "Main+Road" and then "Main%20Road". A typed '+' is already %2B and is not affected.
            mmurl=mmurl.replace("+","%20");
            Log.d("Create MM URL : ", mmurl);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getActivity().getTitle());
            builder.setIcon(R.mipmap.ic_launcher);
            //Setting message manually and performing action on button click
            builder.setMessage("Sure to Create?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The confirmed send runs on the inner CreateTask AsyncTask, which
                            // reads the mmurl built above.
                            new CreateTask().execute();
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            //  Action for 'NO' Button
                            dialog.dismiss();
                        }
                    });
            //Creating dialog box
            AlertDialog alert = builder.create();
            alert.show();

        }catch (Exception e){
            Toast.makeText(getActivity(),"Wrong Entry (URL)...", Toast.LENGTH_SHORT).show();
        }
    }
    private class CreateTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d("Create URL ",mmurl);
            prgTDialog.setMessage("Sending Request ..... ");
            prgTDialog.show();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Cleared first so that only a reply carrying "err" equal to "0" is taken as success.
            msg="";
            try {
                ServiceHandler sh = new ServiceHandler();
                String jsonStr = sh.makeServiceCall(mmurl, ServiceHandler.GET);

                if (jsonStr != null) {
                    try {
                        JSONObject jsonObj = new JSONObject(jsonStr);
                        // Getting JSON Array node
                        SOMsg = jsonObj.getJSONArray("MM");
                        // When "MM" holds several entries, the last one's "msg" and "err" are the
                        // ones kept.
                        for (int i = 0; i < SOMsg.length(); i++) {
                            JSONObject c = SOMsg.getJSONObject(i);
                            ErrMsg = c.getString("msg");
                            msg = c.getString("err");
                        }
                    } catch (final JSONException e) {
                        ErrMsg = "Error 1: "+e.getMessage();
                    }
                } else {
                    // A null reply from the service call is reported as a connection problem.
                    ErrMsg="Check Internet Connection";
                }

            } catch (Exception e) {
                ErrMsg = "Error 2: "+e.getMessage();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            prgTDialog.dismiss();
            // The server's message or the error text is shown whether or not the request
            // succeeded.
            showSnackbar(ErrMsg);
            Log.d("Msg : ", ErrMsg);
            // On success the form is cleared; modes "1" and "2" then leave for ViewTask or Home,
            // and a new task stays on the cleared form for the next entry.
            if("0".equals(msg)) {
                Log.d("Msg : ", "11");
                ClearAll();

                if(EditTask.equals("1"))
                {
                    ViewTask ActViewTask = new ViewTask();
                    FragmentManager fragMap = getActivity().getSupportFragmentManager();
                    fragMap.beginTransaction().replace(R.id.flContent, ActViewTask).commit();
                    Log.d("Msg : ", "3");
                }
                if(EditTask.equals("2"))
                {
                    Home Dash = new Home();
                    FragmentManager fragMap = getActivity().getSupportFragmentManager();
                    fragMap.beginTransaction().replace(R.id.flContent, Dash).commit();
                    Log.d("Msg : ", "3");
                }
                Log.d("Msg : ", EditTask);


            }
            }
    }
    private class getTaskforEditing extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The device id and document number are appended here, on the UI thread, before the
            // request runs.
            editurl=editurl+DeviceID;
            try {
                editurl=editurl+"&isodocno="+URLEncoder.encode(IsoDocNo,"UTF-8");
                editurl=editurl.replace("+","%20");
                Log.d("Edit URL", editurl);
            }
            catch (Exception e){
                Toast.makeText(getActivity(),"Wrong Entry (URL)...", Toast.LENGTH_SHORT).show();
            }

            // Spaces in the device id were not encoded, so they are turned into %20 here.
            editurl=editurl.replace(" ","%20");
            Log.d("forEditing  : ", editurl);
            prgTDialog.setMessage("Fetching Request ..... ");
            prgTDialog.show();
            // "Clear" marks that no error has happened; any failure below replaces it, and
            // onPostExecute checks for it.
            ErrMsg="Clear";
        }
        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                ServiceHandler sh = new ServiceHandler();
                String jsonStr = sh.makeServiceCall(editurl, ServiceHandler.GET);
                if (jsonStr != null) {
                    try {
                        JSONObject jsonObj = new JSONObject(jsonStr);
                        Log.d("In Background  : ","1");
                        // The reply must be an object "MM" holding an array "H"; when "H" has
                        // several entries, the last entry's values are the ones kept.
                        JSONObject jsonObject= jsonObj.getJSONObject("MM");
                        Log.d("In Background  : ","2");
                        JT = jsonObject.getJSONArray("H");
                        Log.d("In Background  : ","3");
                        for (int i = 0; i < JT.length(); i++)
                        {
                            JSONObject c = JT.getJSONObject(i);
                            strmdate = c.getString("mdate");
                            stragenda= c.getString("agenda");
                            strparty=c.getString("party");
                            strcity=c.getString("city");
                            strcp=c.getString("cp");
                            strcn=c.getString("cn");
                            // The boolean "new" is stored as the text "true" or "false", which
                            // onPostExecute compares.
                            strnew=String.valueOf(c.getBoolean("new"));
                            strpur=c.getString("pur");
                            strmode = c.getString("mode");
                            strcha = c.getString("cha");
                        }
                    } catch (final JSONException e) {
                        ErrMsg="Error 1: "+e.getMessage();
                    }
                } else {
                    ErrMsg = "Check Internet Connection";
                }
            } catch (Exception e) {
                ErrMsg="Error 2: "+e.getMessage();
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            Log.d("Error ",ErrMsg);
            super.onPostExecute(result);
            // On any error the form is left unfilled, the dialog is closed and the message shown.
            if(!ErrMsg.equals("Clear")) {
                prgTDialog.dismiss();
                showSnackbar(ErrMsg);
                return;
            }

            txttAgenda.setText(stragenda);
            Log.d("Msg : ", "1111");
            Log.d("party : ", strparty);
            if(strnew.equals("true")){
                txttNewParty.setText(strparty);
                lstNew.setOn(true);
                SelID="1";
                inputLayouttNewParty.setVisibility(View.VISIBLE);
                inputLayouttParty.setVisibility(View.GONE);
                // For a loaded new party, the channel spinner is shown only when the commodity is
                // "Fabric", and only then is its text filled.
                if(Commodity.equals("Fabric")) {
                    sprtChannel.setVisibility(View.VISIBLE);
                }
                else {
                    sprtChannel.setVisibility(View.INVISIBLE);
                }
            }
            else{
                txttParty.setText(strparty);
                lstNew.setOn(false);
                SelID="0";
                inputLayouttParty.setVisibility(View.VISIBLE);
                inputLayouttNewParty.setVisibility(View.GONE);
                sprtChannel.setVisibility(View.INVISIBLE);
            }
            if(Commodity.equals("Fabric")) {
                sprtChannel.setText(strcha);
            }
            txttCity.setText(strcity);
            txttCP.setText(strcp);
            txttCN.setText(strcn);
            sprtMode.setText(strmode);
            sprtPurpose.setText(strpur);
            Log.d("Msg : ", "3333");
            Log.d("Msg : ", Commodity);
            // Mode "2" keeps the party, contact and purpose but starts from the default date of
            // tomorrow and an empty agenda; mode "1" keeps the stored date.
            if(EditTask.equals("2"))
            {
                dtptDate.setText(dateFormatter.format(newDate.getTime()));
                txttAgenda.setText("");
            }
            else {
                    dtptDate.setText(strmdate);
            }

            prgTDialog.dismiss();
            Log.d("Msg : ","End Post Execute");
        }

    }
    /**
     * Returns the form to its new-task state: default date, existing-party mode, empty text fields
     * and no mode selected; purpose and channel texts are not reset here.
     */
    private void ClearAll() {
        try {
            dtptDate.setText(dateFormatter.format(newDate.getTime()));

            lstNew.setOn(false);
            SelID="0";
            inputLayouttParty.setVisibility(View.VISIBLE);
            inputLayouttNewParty.setVisibility(View.GONE);
            sprtChannel.setVisibility(View.INVISIBLE);

            txttParty.setText("");
            txttNewParty.setText("");
            txttCity.setText("");
            txttCP.setText("");
            txttCN.setText("");
            sprtMode.setText("");
            // Also closes the shared progress dialog, since this is called right after a
            // successful send.
            prgTDialog.dismiss();
            txttAgenda.setText("");
            Log.d("Clear ", "imgAddStyle");
        } catch (Exception e) {
            Log.d("Exception ", e.getMessage());
        }
    }
    public void showSnackbar(String Msg){
        Snackbar snackbar = Snackbar
                .make(getActivity().findViewById(android.R.id.content), Msg, Snackbar.LENGTH_LONG);
        snackbar.show();
        // Changing message text color
        View sbView = snackbar.getView();
        TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
        // The message text is drawn in amber (RGB 255, 193, 7) and in capitals.
        textView.setTextColor(Color.rgb(255,193,7));
        textView.setAllCaps(true);
        snackbar.show();

    }
    private void HideKeyBoard()
    {
        //Hide KeyBoard
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Each field has its own window token, so the keyboard is hidden whichever field had
        // focus.
        imm.hideSoftInputFromWindow(txttParty.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(txttNewParty.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(dtptDate.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(txttCity.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(txttCP.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(txttCN.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(txttAgenda.getWindowToken(), 0);
    }

}
