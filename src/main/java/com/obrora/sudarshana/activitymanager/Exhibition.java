/*
 * Runs the exhibition entry screen. It binds the form views and loads lookup lists and settings
 * from the application's Globals object. The user then fills in a date within the last six days,
 * an event, an existing or new party, contact details, a purpose, an agenda, a set of style or
 * product rows and photos. Rows are inflated layouts in linearLayoutForm; CheckFillArrayValues or
 * CheckFillArrayValuesFabric validates them and copies them into the parallel arr_* lists, which
 * CreateMM joins into query parameters and sends by GET in a background task. When EditActivity is
 * "1", getActivityforEditing first fetches the record for IsoDocNo, fills the same lists, rebuilds
 * the rows and downloads its images. The shared strAction flag tells onActivityResult which launch
 * a result belongs to, so it must be set before each launch.
 */
package com.obrora.sudarshana.activitymanager;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Base64;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.github.angads25.toggle.LabeledSwitch;
import com.github.angads25.toggle.interfaces.OnToggledListener;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.weiwangcn.betterspinner.library.material.MaterialBetterSpinner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that holds the whole form state in fields, because the touch listeners, the
 * activity-result callback and the two AsyncTask inner classes all read and write the same views
 * and lists.
 */
public class Exhibition extends Fragment {
    /**
     * Request code for the barcode reader; onActivityResult checks it together with strAction ==
     * "SCAN" before it trusts the returned barcode extra.
     */
    private static final int BARCODE_READER_ACTIVITY_REQUEST = 1208;
    /**
     * Header values of an edited record (strmdate, strparty, strcity and the rest) are written
     * here by getActivityforEditing on the background thread and read back in its onPostExecute.
     * ErrMsg and msg carry the result of each network task to its onPostExecute.
     */
    String User, Commodity,EditActivity,IsoDocNo,DeviceID,strcn,strcp,strcity,strda,strmode,strpur,strparty,stragenda,strnfd,strevent,strcha,strnew,strmdate,ErrMsg,msg;
    /**
     * Number of photos currently shown. addImage raises it, the remove button of each photo lowers
     * it, and ClearAll and the edit loader reset it to 0.
     */
    Integer addImg_count = 0;
    /**
     * Parsed JSON arrays from the server: MMH header, MMD rows and MMI images when editing, and
     * SOMsg for the reply to a create request.
     */
    JSONArray MMH = null,MMD = null,MMI =null,SOMsg = null;
    EditText dtpDate,txtCity,txtCP,txtCN,txtAgenda,txtDeliveryAt,txtNFD,txtNewParty;
    ImageButton imgePhoneBook;
    AutoCompleteTextView txtParty,txtEvent;
    private SimpleDateFormat dateFormatter;
    private LinearLayout llmain;
    LinearLayout imgLayout;
    private LinearLayout linearLayoutForm;
    RelativeLayout btnCreate,btnCancel;
    MaterialBetterSpinner sprPurpose,sprChannel;
    /**
     * addProduct_count is the number of row layouts currently in linearLayoutForm. addNewProduct
     * raises it and each row's remove button lowers it. deleteProducts does not touch it, so every
     * caller resets it itself.
     */
    Integer saveFlag,addProduct_count = 0;
    /**
     * Upper limit on rows, read from Globals; the add-style button refuses to add a row once
     * addProduct_count reaches it, and CreateMM's reply handler offers to continue when the limit
     * was filled.
     */
    int MaxStyleEntries;
    /**
     * strAction is "CON", "GAL" or "SCAN" depending on which external activity was launched last.
     * SelID is "0" for an existing party chosen from the list and "1" for a new party typed by
     * hand.
     */
    String strAction = "",SelID;
    /**
     * The arr_* lists are parallel: index i of each list describes row i of linearLayoutForm, so
     * every path that adds to one list adds exactly one entry to all seven.
     */
    ArrayList<String> arr_prod = new ArrayList<String>();
    ArrayList<String> arr_pid = new ArrayList<String>();
    ArrayList<String> arr_stype = new ArrayList<String>();
    ArrayList<String> arr_mtrs = new ArrayList<String>();
    ArrayList<String> arr_rate = new ArrayList<String>();
    ArrayList<String> arr_edd = new ArrayList<String>();
    ArrayList<String> arr_rem = new ArrayList<String>();
    /**
     * URLs of images of an edited record, filled by getActivityforEditing and handed one by one to
     * DownloadImagefromURL.
     */
    ArrayList<String> arr_img = new ArrayList<String>();
    ArrayAdapter<String> adapter;
    ArrayAdapter<String> Cadapter;
    Calendar newDate,minDate;
    /**
     * Earliest date the date picker allows; onCreateView moves it six days back from the moment
     * the fragment was constructed.
     */
    final Calendar mminDate = Calendar.getInstance();
    /**
     * Lookup lists come in index-aligned pairs from Globals: purpose text with purpose code,
     * channel text with channel code, party with city, and style with PID. A displayed value is
     * turned into its code by taking indexOf in the first list and get at that index in the
     * second, so the text must appear in the first list.
     */
    private ArrayList<String> arrePurpose = new ArrayList<String>();
    private ArrayList<String> arrePurposeCode = new ArrayList<String>();
    private ArrayList<String> arrSampleType = new ArrayList<String>();
    private ArrayList<String> arrStyle = new ArrayList<String>();
    private ArrayList<String> arrPID = new ArrayList<String>();
    private ArrayList<String> arrParty = new ArrayList<String>();
    private ArrayList<String> arrCity = new ArrayList<String>();
    private ArrayList<String> arrEvent = new ArrayList<String>();
    private ArrayList<String> arreChannel = new ArrayList<String>();
    private ArrayList<String> arreChannelCode = new ArrayList<String>();

    ProgressDialog prgEDialog;
    LabeledSwitch lseNew;
    /**
     * Row field that the next barcode result is written into; each row's scan button stores its
     * own field here just before launching the reader.
     */
    AutoCompleteTextView txtScannedProduct;
    /**
     * createurl is the base for a create request. editurl gets the device ID and document number
     * appended in getActivityforEditing.
     */
    private String createurl,editurl;
    String url,PHPPage,mmurl;
    ImageButton imgAddStyle;
    Uri imageUri;
    Bitmap myBitmap;
    /**
     * Used both as the runtime permission request code and as the request code for the contact
     * picker and the image chooser; onActivityResult uses strAction, not this code, to route those
     * results.
     */
    private final int PERMISSION_CODE = 40;
    /**
     * mCurrentPhotoPath holds the "file:" prefixed path of the last file made by createImageFile.
     */
    String mCurrentPhotoPath,blockCharacters;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Dismisses the progress dialog so it does not stay attached to a window that is going away;
     * prgEDialog is created in onCreateView, so this relies on the view having been created.
     */
    @Override
    public void onDestroy() {
        Log.d("Destroy ","Record Activity");
        prgEDialog.dismiss();
        super.onDestroy();
    }

    boolean isImageFitToScreen;

    /**
     * Builds the form and wires every listener. Most listeners touch fields assigned further down
     * in this method, which works only because they fire after the method has returned.
     */
    @Override
    public  View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View V = inflater.inflate(R.layout.fragment_exhibition, container, false);
        // Locks the host activity to portrait.
        getActivity().setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Both arguments must be supplied by whoever creates this fragment; EditActivity "1"
        // switches the screen into edit mode for IsoDocNo.
        EditActivity = getArguments().getString("EditActivity");
        IsoDocNo = getArguments().getString("IsoDocNo");

        // Every lookup list and setting below is taken from the application object, which must be
        // of class Globals for this cast to succeed.
        Globals g = (Globals) getActivity().getApplicationContext();
        DeviceID = g.getDeviceID();
        User = g.getUserName();
        arrEvent = g.getarrEvent();
        arreChannel = g.getarrChannel();
        arreChannelCode = g.getarrChannelCode();
        arrParty = g.getarrParty();
        arrePurpose = g.getarrePurpose();
        arrePurposeCode = g.getarrePurposeCode();
        arrSampleType = g.getarrSampleType();
        arrStyle = g.getarrStyle();
        arrCity = g.getarrCity();
        arrPID = g.getarrPID();
        Commodity = g.getCommodity();
        MaxStyleEntries = g.getMaxStyleEntries();
        PHPPage = g.getPHPPage();
        blockCharacters = g.getBlockCharacters();
        // The PHP page name from Globals is inserted into both endpoints; editurl ends with
        // "deviceid=" so the device ID can be appended directly in getActivityforEditing.
        createurl = "https://activitymanager.example/ActivityManager/" + PHPPage+"?flag=CreateMM";
        editurl = "https://activitymanager.example/ActivityManager/" + PHPPage+"?flag=getActivityforIsoDocNo&deviceid=";

        Log.d("MaxStyleEntries : ",String.valueOf((MaxStyleEntries)));

        //***For Progresss message
        prgEDialog = new ProgressDialog(getActivity());
        // Set Cancelable as False
        prgEDialog.setCancelable(false);

        //Set Title
        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle("  Exhibition");
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setIcon(R.drawable.ic_meeting);

        llmain = (LinearLayout) V.findViewById(R.id.llmain);
        imgLayout = (LinearLayout) V.findViewById(R.id.img_layout);
        inputLayoutDate = (TextInputLayout) V.findViewById(R.id.input_layout_eDate);
        inputlayoutEvent = (TextInputLayout) V.findViewById(R.id.input_layout_event);
        inputLayoutParty = (TextInputLayout) V.findViewById(R.id.input_layout_eParty);
        inputLayoutNewParty = (TextInputLayout) V.findViewById(R.id.input_layout_eNewParty);
        inputLayoutCity = (TextInputLayout) V.findViewById(R.id.input_layout_eCity);
        inputLayoutCP = (TextInputLayout) V.findViewById(R.id.input_layout_eCP);
        inputLayoutCN = (TextInputLayout) V.findViewById(R.id.input_layout_eCN);
        inputLayoutAgenda = (TextInputLayout) V.findViewById(R.id.input_layout_eAgenda);
        inputlayoutNFD = (TextInputLayout) V.findViewById(R.id.input_layout_eNFD);
        inputlayoutDeliveryAt = (TextInputLayout) V.findViewById(R.id.input_layout_eDeliveryAt);
        // The delivery-at field stays hidden until UpdateParamswrtPurpose or
        // UpdateParamswrtPurposeFabric shows it for purposes 01958 and 01976.
        inputlayoutDeliveryAt.setVisibility(View.GONE);
        // The form starts in existing-party mode, matching the toggle's initial off state.
        SelID = "0";
        try{
            lseNew = (LabeledSwitch)V.findViewById(R.id.lseNew);
            // Switching the toggle on flips the form into new-party mode: the free-text party
            // field and channel spinner appear and the party list field hides. sprChannel is
            // assigned only after this listener is set, which is fine because the toggle cannot be
            // switched before onCreateView returns.
            lseNew.setOnToggledListener(new OnToggledListener() {
                @Override
                public void onSwitched(LabeledSwitch labeledSwitch, boolean isOn) {
                    if(isOn){
                        SelID = "1";
                        inputLayoutNewParty.setVisibility(View.VISIBLE);
                        inputLayoutParty.setVisibility(View.GONE);
                        sprChannel.setVisibility(View.VISIBLE);
                    }else{
                        SelID = "0";

                        inputLayoutParty.setVisibility(View.VISIBLE);
                        inputLayoutNewParty.setVisibility(View.GONE);
                        // INVISIBLE rather than GONE keeps the spinner's space in the layout while
                        // it is hidden.
                        sprChannel.setVisibility(View.INVISIBLE);

                    }
                }
            });
        }catch(Exception e){
            Log.d("Error : ",e.getMessage());
        }
        sprChannel = (MaterialBetterSpinner) V.findViewById(R.id.spreChannel);
        // Channel adapter over arreChannel; its overrides return the default drop-down view and
        // mark every entry enabled.
        Cadapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line, arreChannel ) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View mView = super.getDropDownView(position, convertView, parent);
                TextView mTextView = (TextView) mView;
                return mView;
            }
            @Override
            public boolean isEnabled(int position) {
                return true;
            }
        };
        sprChannel.setAdapter(Cadapter);
        // Channel is needed only for a new party, so it starts hidden like the toggle starts off.
        sprChannel.setVisibility(View.INVISIBLE);
        //*** Event
        txtEvent = (AutoCompleteTextView) V.findViewById(R.id.txtEvent);
        ArrayAdapter adapterevent = new ArrayAdapter<String>(getActivity(),android.R.layout.simple_list_item_1, arrEvent);
        txtEvent.setAdapter(adapterevent);
        // Suggestions appear after the first typed character.
        txtEvent.setThreshold(1);
        txtEvent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                    long arg3) {
                String selection = (String)arg0.getItemAtPosition(arg2);
                txtEvent.setText(selection);
            }

        });
        //*** End Event



        txtParty = (AutoCompleteTextView) V.findViewById(R.id.txteParty);
        ArrayAdapter adapterparty = new ArrayAdapter<String>(getActivity(),android.R.layout.simple_list_item_1, arrParty);
        txtParty.setAdapter(adapterparty);
        txtParty.setThreshold(1);
        // Picking a party fills the city from the parallel arrCity list. For example, a selection
        // at index 3 of arrParty puts arrCity.get(3) in txtCity.
        txtParty.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                    long arg3) {
                String selection = (String)arg0.getItemAtPosition(arg2);
                txtParty.setText(selection);
                String strcity = arrCity.get(arrParty.indexOf(selection));
                txtCity.setText(strcity);
            }

        });
        txtNewParty = (EditText) V.findViewById(R.id.txteNewParty);
        inputLayoutNewParty.setVisibility(View.GONE);
        txtCity = (EditText) V.findViewById(R.id.txteCity);
        txtCP = (EditText) V.findViewById(R.id.txteCP);
        txtCN = (EditText) V.findViewById(R.id.txteCN);
        txtDeliveryAt = (EditText) V.findViewById(R.id.txteDeliveryAt);
        // Asks for camera, contacts and storage permissions each time the view is created; the
        // answers arrive in onRequestPermissionsResult.
        EnableRuntimePermission();
        imgePhoneBook = (ImageButton) V.findViewById(R.id.imgePhoneBook);
        imgePhoneBook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Set before launching so onActivityResult reads the result as a picked contact.
                strAction = "CON";
                Intent contactPickerIntent = new Intent(Intent.ACTION_PICK,
                            ContactsContract.Contacts.CONTENT_URI);
                startActivityForResult(contactPickerIntent, PERMISSION_CODE);
            }
        });
        txtAgenda = (EditText) V.findViewById(R.id.txteAgenda);
        //**************
        saveFlag = 1;
        //Date Text Box Section ************************************************************************************************************************
        dateFormatter = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
        linearLayoutForm = (LinearLayout) V.findViewById(R.id.eproduct_layout);

        dtpDate = (EditText) V.findViewById(R.id.dtpeDate);
        // TYPE_NULL keeps the soft keyboard from opening, so the date can only be changed through
        // the picker.
        dtpDate.setInputType(InputType.TYPE_NULL);
        Calendar calendar = Calendar.getInstance();

        Log.d("Time","1");
        // Moves the picker's lower bound six days back; together with the max date set below, the
        // user can choose from six days ago up to today. For example, with today being day 10 of a
        // month, days 4 through 10 are selectable.
        mminDate.add(Calendar.DATE, -6);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        Log.d("Current Month", String.valueOf(month));

        // newDate keeps today's date so ClearAll can restore the default after a submission.
        newDate = Calendar.getInstance();
        newDate.set(year, month, day);

        Log.d("Time","2");
        dtpDate.setText(dateFormatter.format(newDate.getTime()));
        // perform click event on edit text
        dtpDate.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                int action = motionEvent.getAction();
                if (MotionEvent.ACTION_UP == action) {
                    // calender class's instance and get current date , month
                    // and year from calender
                    final Calendar c = Calendar.getInstance();
                    int mYear = c.get(Calendar.YEAR); // current year
                    int mMonth = c.get(Calendar.MONTH); // current month
                    int mDay = c.get(Calendar.DAY_OF_MONTH); // current day
                    // date picker dialog
                    DatePickerDialog mpicker = new DatePickerDialog(getActivity(),new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year,
                                              int monthOfYear, int dayOfMonth) {
                            // set day of month , month and year value in the edit text
                            Calendar c1 = Calendar.getInstance();
                            c1.set(year,monthOfYear,dayOfMonth);
                            dtpDate.setText(dateFormatter.format(c1.getTime()));
                        }

                    }, mYear, mMonth, mDay);
                    mpicker.setTitle("Select date");
                    // Future dates are blocked by capping the picker at the current time.
                    mpicker.getDatePicker().setMaxDate(System.currentTimeMillis());
                    mpicker.getDatePicker().setMinDate(mminDate.getTimeInMillis());
                    mpicker.show();
                }
                return true;
            }
        });
        //**************************************************************************************************************************************

        Log.d("Log : ","2");

        txtNFD = (EditText) V.findViewById(R.id.txteNFD);

        //*****Purpose
        sprPurpose = (MaterialBetterSpinner) V.findViewById(R.id.sprePurpose);
        adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line, arrePurpose ) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View mView = super.getDropDownView(position, convertView, parent);
                TextView mTextView = (TextView) mView;
                return mView;
            }

            @Override
            public boolean isEnabled(int position) {

                    return true;


            }
        };
        sprPurpose.setAdapter(adapter);
        // Every change of purpose text re-shapes the rows for the new purpose; the watcher also
        // fires when getActivityforEditing sets the purpose programmatically.
        sprPurpose.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1,int arg2, int arg3) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before,int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                if(Commodity.equals("Fabric")){
                    UpdateParamswrtPurposeFabric();
                }else{
                    UpdateParamswrtPurpose();
                }
            }
        });
        // In edit mode the record is fetched in the background and fills the form when it arrives.
        if(EditActivity.equals("1")) {
            new getActivityforEditing().execute();
        }


        FloatingActionButton fabPhotos = (FloatingActionButton) V.findViewById(R.id.fabPhotos);
        fabPhotos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              // Set before launching so onActivityResult treats the result as a photo.
              strAction = "GAL";
              startActivityForResult(getPickImageChooserIntent(), PERMISSION_CODE);
            }
        });
        Log.d("Log : ","Bedore Create button");
        //**** Create Button
        btnCreate = (RelativeLayout) V.findViewById(R.id.btneCreate);
        // Acts as a button: the accent colour shows while pressed, and on release the colour is
        // restored and the form submitted.
        btnCreate.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                switch (e.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        btnCreate.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                        break;
                    case MotionEvent.ACTION_UP:
                        btnCreate.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                        HideKeyBoard();
                        // validate must run right before CreateMM, because its row check clears
                        // and rebuilds the arr_* lists that CreateMM reads.
                        if(validate()) {
                            CreateMM();
                        }
                        break;
                }
                return true;
            }
        });
        Log.d("Log : ","Before Cancel button");
        btnCancel = (RelativeLayout) V.findViewById(R.id.btneCancel);
        // Same press-colour pattern as the create button, but release asks for confirmation before
        // leaving or clearing.
        btnCancel.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                switch (e.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        btnCancel.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                        break;
                    case MotionEvent.ACTION_UP:
                        btnCancel.setBackgroundColor(getResources().getColor(R.color.colorPrimary));

                        HideKeyBoard();
                        //**********
                        AlertDialog.Builder addbuilder = new AlertDialog.Builder(getActivity());
                        addbuilder.setTitle(getActivity().getTitle());
                        addbuilder.setIcon(R.mipmap.ic_launcher);
                        addbuilder.setMessage("Sure to Cancel?");
                        addbuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                // In edit mode cancelling replaces this fragment with ViewActivity
                                // in flContent; in create mode it only clears the form.
                                if(EditActivity.equals("1")) {
                                    ViewActivity ldf = new ViewActivity();
                                    getActivity().getSupportFragmentManager()
                                            .beginTransaction()
                                            .replace(R.id.flContent, ldf)
                                            .commit();
                                }else{
                                    ClearAll();
                                }
                            }

                        });
                        addbuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        AlertDialog alert = addbuilder.create();
                        alert.show();


                        //*********

                        break;
                }
                return true;
            }
        });

        imgAddStyle = (ImageButton) V.findViewById(R.id.imgeAddStyle);
        // Hidden until a purpose that uses rows is selected; the purpose update methods switch it
        // back on.
        imgAddStyle.setVisibility(View.GONE);
        // Adds another row only below the limit and only when every existing row passes
        // validation. For example, with MaxStyleEntries 5 and five rows present, the toast shows
        // "Max-Limit(5) Reached" and nothing is added.
        imgAddStyle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                HideKeyBoard();
                Log.d("imgAddStyle prod Cnt",addProduct_count.toString());

                if(addProduct_count >= MaxStyleEntries){
                    Toast.makeText(getActivity(),"Max-Limit("+String.valueOf(MaxStyleEntries)+") Reached",Toast.LENGTH_LONG).show();
                }else {

                    // The row check also rejects a style already used in an earlier row, so a new
                    // blank row is added only after the current rows are complete and distinct.
                    if(Commodity.equals("Fabric")){
                        if(CheckFillArrayValuesFabric()) {
                            addNewProduct();
                        }
                    }else{
                        if(CheckFillArrayValues()) {
                            addNewProduct();
                        }

                    }
                }
            }
        });

    Log.d("Log : ","10");
        return V;
    }


    /**
     * Creates an empty .jpg in the public DCIM folder; createTempFile appends a unique part after
     * the "JPEG_<yyyyMMdd_HHmmss>_" prefix. The path is kept in mCurrentPhotoPath with a "file:"
     * prefix.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        mCurrentPhotoPath = "file:" + image.getAbsolutePath();
        return image;
    }

    //*********************************Runtime Permission for Mobile OS Above Marshmallow
    public void EnableRuntimePermission(){
        Log.d("Log : ","1");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS, Manifest.permission.READ_EXTERNAL_STORAGE,
                     Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_CODE);}
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] GrantResults) {

        switch (requestCode) {

            case PERMISSION_CODE:
                boolean CAM = GrantResults.length > 0 && GrantResults[0] == PackageManager.PERMISSION_GRANTED ;
                boolean CON = GrantResults.length > 1 && GrantResults[1] == PackageManager.PERMISSION_GRANTED ;
                boolean RES= GrantResults.length > 2 && GrantResults[2] == PackageManager.PERMISSION_GRANTED ;
                boolean WES = GrantResults.length > 3 && GrantResults[3] == PackageManager.PERMISSION_GRANTED;

                if (GrantResults.length <= 0 || !CAM)
                    Toast.makeText(getActivity(), "Permission denied to access CAMERA.", Toast.LENGTH_LONG).show();

                if (GrantResults.length <= 0 || !CON)
                    Toast.makeText(getActivity(), "Permission denied to access CONTACTS.", Toast.LENGTH_LONG).show();

                if (GrantResults.length <= 0 || !RES)
                    Toast.makeText(getActivity(), "Permission denied to access EXTERNAL STORAGE.", Toast.LENGTH_LONG).show();

                if (GrantResults.length <= 0 || !WES)
                    Toast.makeText(getActivity(), "Permission denied to WRITE EXTERNAL STORAGE.", Toast.LENGTH_LONG).show();

                break;
        }
    }
//**********************************************************************************************************************************************
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("Request Code:", String.valueOf(requestCode));
        Log.d("Result Code:", String.valueOf(resultCode));
        if (resultCode == Activity.RESULT_OK) {
            Boolean imgloaded = false;
            if(strAction == "SCAN"){
            // The reader's captured Barcode comes back as a parcelable extra; its raw value is
            // written into the row field saved in txtScannedProduct.
            if (requestCode == BARCODE_READER_ACTIVITY_REQUEST && data != null) {
                Barcode barcode = data.getParcelableExtra(BarcodeReaderActivity.KEY_CAPTURED_BARCODE);
                Toast.makeText(getActivity(), barcode.rawValue, Toast.LENGTH_SHORT).show();
                txtScannedProduct.setText(barcode.rawValue);
                return;
            }
        }else if(strAction == "CON"){
            Uri contactData = data.getData();
            Cursor c = getActivity().getContentResolver().query(contactData, null, null, null, null);
            // HAS_PHONE_NUMBER is "1" when the contact has at least one number. Its numbers are
            // then looked up by CONTACT_ID, and because each loop pass overwrites txtCN, the last
            // number returned ends up in the field.
            if (c.moveToFirst()) {
                String name = c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                String contactId = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));
                String hasNumber = c.getString(c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                int num = Integer.valueOf(hasNumber);
                if (num == 1) {
                    Cursor numbers = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId, null, null);
                    while (numbers.moveToNext()) {
                        String number = numbers.getString(numbers.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                            txtCP.setText(name);
                            txtCN.setText(number);



                    }
                    numbers.close();
                }
            }
            c.close();
        }else{

            // A gallery pick returns a content Uri that is decoded through the content resolver. A
            // camera capture without an output file returns a small bitmap in the "data" extra
            // instead.
            if (data.getData() != null) {
                try (InputStream in = getActivity().getContentResolver().openInputStream(data.getData())) {
                    myBitmap = BitmapFactory.decodeStream(in);

                    imgloaded = true;

                } catch (Exception e) {
                    Log.d("Error : ", e.getMessage());
                }
            } else {
                if (data.getExtras() == null) {
                    Toast.makeText(getActivity(), "No Image Selected", Toast.LENGTH_SHORT).show();
                } else {
                    Log.d("Intent Code getData:", "Camera");
                    myBitmap = (Bitmap) data.getExtras().get("data");
                    imgloaded = true;
                }
            }


            // imgloaded stays false when decoding threw or nothing came back, so no empty image
            // slot is added.
            if (imgloaded) {
                Log.d("Intent Code getData:", "Load Image");
                addImage(myBitmap);
            }
        }
        } else {
            Toast.makeText(getActivity(), "No Image Selected", Toast.LENGTH_SHORT).show();
        }
    }

    //**********************************************************************************************************************************
    private void CreateMM(){

        Log.d("CreateMM", "1");

// Fields with no control on this screen are sent with fixed values: empty start time, duration
// "0", empty grade and style, and mode "DIRECT".
String strFTime  ="";
String strDuration  ="0";
String strNew = SelID;
String strCha="";
String strGrade  ="";
String strParty;
        String strpstyle = "";
String strEvent = txtEvent.getText().toString().trim();
        // Ampersands are swapped for '~' in event, party and agenda text before encoding.
        strEvent = strEvent.replace('&', '~');
// For an existing party the name comes from the list field; for a new party it comes from the
// free-text field, and the chosen channel text is mapped to its code through the parallel channel
// lists.
if(strNew.equals("0")) {
   strParty = txtParty.getText().toString().trim();
}else{
   strParty = txtNewParty.getText().toString().trim();
   strCha = arreChannelCode.get(arreChannel.indexOf(sprChannel.getText().toString()));
     }
    Log.d("Old Party :",strParty);
    strParty = strParty.replace('&', '~');
    Log.d("Party :",strParty);

String strCity = txtCity.getText().toString().trim();
String strCP = txtCP.getText().toString().trim();
String strCN = txtCN.getText().toString().trim();
String strDA = txtDeliveryAt.getText().toString().trim();
String strMode = "DIRECT";
// Purpose text is mapped to its code by index in the parallel purpose lists.
String strPur = arrePurposeCode.get(arrePurpose.indexOf(sprPurpose.getText().toString()));
String strAgenda = txtAgenda.getText().toString().trim();
        strAgenda = strAgenda.replace('&', '~');
    Log.d("Purpose Code : ",strPur);
String strNFD = txtNFD.getText().toString().trim();
        Log.d("NFD : ",strNFD);
String strMDate = dtpDate.getText().toString().trim();

String strArrItem = "",str1 = "",mStype="",mpid="",mMtrs="",mRate="",mEDD ="",mRem="";
       Log.d("Style Array Size",String.valueOf(arr_prod.size()));
// Each list becomes a comma-terminated string in row order, so index i in every parameter refers
// to the same row. For example, rows with styles A and B give style "A,B," and, for purpose 01958,
// rate "0,0,".
for(int i = 0; i < arr_prod.size(); i++) {
    Log.d("Style Get", arr_prod.get(i));

       str1 = arr_prod.get(i);
    strArrItem = strArrItem + (str1)+",";
            str1  = arr_pid.get(i);
    mpid = mpid + (str1)+",";
    str1  = arr_stype.get(i);
    Log.d("Style Type", arr_stype.get(i));
    mStype = mStype + (str1)+",";

    str1  = arr_mtrs.get(i);
    Log.d("Mtrs Type", arr_mtrs.get(i));
    mMtrs = mMtrs + (str1)+",";

    str1  = arr_rate.get(i);
    mRate = mRate + (str1)+",";

    str1  = arr_edd.get(i);
    mEDD = mEDD + (str1)+",";

    str1  = arr_rem.get(i);
    // Commas inside remarks are replaced by spaces so they cannot split the remarks list into
    // extra entries.
    str1  = str1.replace(",", " ") ;
    mRem = mRem + (str1)+",";


}

        try {
        String strImages = "";
        //****************************************************************
      // Image views and their remove buttons alternate in imgLayout
      for (int i = 0; i < imgLayout.getChildCount(); i = i + 2) {
          Bitmap image = ((BitmapDrawable) ((ImageView) imgLayout.getChildAt(i)).getDrawable()).getBitmap();
          ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
          image.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
          // Each image is compressed as JPEG at quality 100, Base64-encoded, URL-encoded and
          // followed by '~'. Two photos give "img1~img2~".
          strImages = strImages + URLEncoder.encode(Base64.encodeToString(byteArrayOutputStream.toByteArray(),Base64.DEFAULT),"UTF-8") + "~";
      }
      Log.d("Images", strImages);
        //****************************************************************Products
        mmurl = createurl;
        // Each value is URL-encoded separately. The image string is appended as is, since it was
        // already encoded above.
        mmurl = mmurl + "&user=" + URLEncoder.encode(User,"UTF-8")+ "&comm=" + URLEncoder.encode(Commodity,"UTF-8") + "&edit=" + URLEncoder.encode(EditActivity,"UTF-8") + "&pstyle=" + URLEncoder.encode(strpstyle,"UTF-8") + "&deviceid=" + URLEncoder.encode(DeviceID,"UTF-8") +
                "&isodocno=" + URLEncoder.encode(IsoDocNo,"UTF-8") + "&mdate=" + URLEncoder.encode(strMDate,"UTF-8")+ "&ftime=" + URLEncoder.encode(strFTime,"UTF-8") + "&duration=" + URLEncoder.encode(strDuration,"UTF-8") + "&event=" + URLEncoder.encode(strEvent,"UTF-8") + "&cha=" + URLEncoder.encode(strCha,"UTF-8") + "&new=" + URLEncoder.encode(strNew,"UTF-8") +
                "&party=" + URLEncoder.encode(strParty,"UTF-8") +
                "&city=" + URLEncoder.encode(strCity,"UTF-8") + "&cp=" + URLEncoder.encode(strCP,"UTF-8") +
                "&cn=" + URLEncoder.encode(strCN,"UTF-8") + "&da=" + URLEncoder.encode(strDA,"UTF-8") +
                "&mode=" + URLEncoder.encode(strMode,"UTF-8") + "&pur=" + URLEncoder.encode(strPur,"UTF-8") + "&nfd=" + URLEncoder.encode(strNFD,"UTF-8")+ "&grade=" + URLEncoder.encode(strGrade,"UTF-8") +
                "&agenda=" + URLEncoder.encode(strAgenda,"UTF-8") + "&style=" + URLEncoder.encode(strArrItem,"UTF-8") + "&pid=" + URLEncoder.encode(mpid,"UTF-8") + "&stype=" + URLEncoder.encode(mStype,"UTF-8") +
                "&mtrs=" + URLEncoder.encode(mMtrs,"UTF-8")+ "&rate=" + URLEncoder.encode(mRate,"UTF-8")+ "&edd=" + URLEncoder.encode(mEDD,"UTF-8")+ "&rem=" + URLEncoder.encode(mRem,"UTF-8")+
                "&image=" + strImages ;
Log.d("Msg : ",strArrItem);
        Log.d("Msg : ",mStype);
        Log.d("Msg : ",mMtrs);
        Log.d("Msg : ",mRate);
        Log.d("Msg : ",mEDD);
// URLEncoder writes spaces as '+' and literal plus signs as "%2B", so this replacement turns only
// the encoded spaces into "%20".
mmurl = mmurl.replace("+", "%20");
        Log.d("Create MM URL : ",mmurl);
        AlertDialog.Builder addbuilder = new AlertDialog.Builder(getActivity());
        addbuilder.setTitle(getActivity().getTitle());
        addbuilder.setIcon(R.mipmap.ic_launcher);
        addbuilder.setMessage("Sure to Create?");
        addbuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                // The request runs only after confirmation; declining leaves the form and the
                // built mmurl untouched.
                new CreateMM().execute();

            }

        });
        addbuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = addbuilder.create();
        alert.show();

    } catch (Exception e) {
        // Any exception while building the URL, including a failed encoding or image cast, ends
        // here with a toast and no request.
        Toast.makeText(getActivity(),"Wrong Entry (URL)...", Toast.LENGTH_SHORT).show();
    }


}
    //*******************************************************************************************************************************
    private void addImage(Bitmap bitmap) {
        if (bitmap == null) {
            Toast.makeText(getActivity(), "Image could not be loaded", Toast.LENGTH_SHORT).show();
            return;
        }
        // The longer side is scaled to 500 pixels before display and upload, which also bounds the
        // size of the Base64 text sent in the URL.
        Bitmap imgBitmap = getResizedBitmap(bitmap, 500);
        try {
            final ImageView iv = new ImageView(getActivity());
            iv.setImageBitmap(imgBitmap);
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ImageView imageView = new ImageView(getActivity());

                    imageView.setImageBitmap(((BitmapDrawable)iv.getDrawable()).getBitmap());

                }


            });

            // The photo is shown in a square of half the main layout width minus 65. For example,
            // llmain 1080 pixels wide gives a 475 by 475 square.
            int picWidth = ((llmain.getWidth() / 2) - 65);
            iv.setLayoutParams(new LinearLayout.LayoutParams(picWidth, picWidth));
            // CENTER shows the bitmap at its own size without scaling, cropped to the square if
            // larger.
            iv.setScaleType(ImageView.ScaleType.CENTER);
            imgLayout.addView(iv);

            final ImageButton rv = new ImageButton(getActivity());
            rv.setImageResource(R.drawable.met_ic_clear);
            rv.setLayoutParams(new ViewGroup.LayoutParams(50, 50));
            rv.setPadding(1, 0, 5, 0);
            imgLayout.addView(rv);
            // Removing both views together keeps the image/button alternation intact for CreateMM.
            rv.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    imgLayout.removeView(iv);
                    imgLayout.removeView(rv);
                    addImg_count = addImg_count - 1;
                }
            });
            addImg_count = addImg_count + 1;

        } catch (Exception e) {
            Log.d("Error : ", e.getMessage());
        }
        return;
    }
    //************************************************************************************************
    private  boolean validate() {
        Log.d("validate", "1");
        if (dtpDate.getText().toString().trim().isEmpty()) {
            inputLayoutDate.setError("Enter Date");
            dtpDate.requestFocus();
            return false;
        } else {
            inputLayoutDate.setErrorEnabled(false);
        }

        //****Event
        if (txtEvent.getText().toString().trim().isEmpty()){
        inputlayoutEvent.setError("Enter Event Name");
        txtEvent.requestFocus();
        return false;
        } else if(arrEvent.indexOf(txtEvent.getText().toString().trim()) == -1){
        inputlayoutEvent.setError("Event does not exist");
        txtEvent.requestFocus();
        return false;
        }else {
        inputlayoutEvent.setErrorEnabled(false);
        }
        //****
        if(SelID.equals("0")){
            if (txtParty.getText().toString().trim().isEmpty()) {
                inputLayoutParty.setError("Enter Party");
                txtParty.requestFocus();
                return false;
            } else if(arrParty.indexOf(txtParty.getText().toString().trim()) == -1){
                inputLayoutParty.setError("Party does not exist");
                txtParty.requestFocus();
                return false;
            }
            else {
                inputLayoutParty.setErrorEnabled(false);
            }
        }else{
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



        if (sprPurpose.getText().toString().trim().isEmpty()) {
            sprPurpose.setError("Select Purpose");
            sprPurpose.requestFocus();
            return false;
        }else{
            // The purpose text must be in arrePurpose for this lookup to succeed.
            String strPurposeCode = arrePurposeCode.get(arrePurpose.indexOf(sprPurpose.getText().toString().trim()));
            Log.d("Purpose",strPurposeCode);
            // Purposes 01958 and 01976 also require a contact person, a contact number of at least
            // ten characters and a delivery-at value, the same purposes for which the row methods
            // show the delivery-at field.
            if(strPurposeCode.equals("01958") || strPurposeCode.equals("01976")) {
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
        }

        if (txtAgenda.getText().toString().trim().isEmpty()) {
            inputLayoutAgenda.setError("Enter Agenda");
            txtAgenda.requestFocus();
            return false;
        } else {
            inputLayoutAgenda.setErrorEnabled(false);
        }
        //*************************
        if(Commodity.equals("Fabric")){
            if(CheckFillArrayValuesFabric()) {
           }else{ return false;}
        }else{
            if(CheckFillArrayValues()) {
            }else{  return false;}
        }
        return true;
    }
    //*********************************************************************************************************************
    public void addNewProduct() {
        Log.d("addNewProduct", Commodity);
        LinearLayout mNewProduct;
        AutoCompleteTextView txtProduct;

        ImageButton imgRemove;
        ImageButton imgScan;

        if(Commodity.equals("Fabric")){
            mNewProduct = (LinearLayout) getLayoutInflater().inflate(R.layout.add_style, null);
            mNewProduct.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            MaterialBetterSpinner acSampleType =  ((MaterialBetterSpinner)mNewProduct.findViewById(R.id.sprSType));
            ArrayAdapter<String> sampleTypeAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, arrSampleType );
            acSampleType.setAdapter(sampleTypeAdapter);

            // Style suggestions come from arrStyle for both layouts, and row validation later
            // requires the typed text to be in that list.
            txtProduct =  ((AutoCompleteTextView)mNewProduct.findViewById(R.id.txtStyle));

            ArrayAdapter adapter = new ArrayAdapter<String>(getActivity(),android.R.layout.simple_list_item_1, arrStyle);
            txtProduct.setAdapter(adapter);
            txtProduct.setThreshold(1);
            txtProduct.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                        long arg3) {
                    String selection = (String)arg0.getItemAtPosition(arg2);
                    txtProduct.setText(""+selection);
                }

            });

            imgScan= ((ImageButton)mNewProduct.findViewById(R.id.imgscan));
            imgRemove = ((ImageButton)mNewProduct.findViewById(R.id.imgremove));

        }else{
            mNewProduct = (LinearLayout) getLayoutInflater().inflate(R.layout.add_product, null);
            mNewProduct.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            txtProduct =  ((AutoCompleteTextView)mNewProduct.findViewById(R.id.txtyProduct));

            ArrayAdapter adapter = new ArrayAdapter<String>(getActivity(),android.R.layout.simple_list_item_1, arrStyle);
            txtProduct.setAdapter(adapter);
            txtProduct.setThreshold(1);
            txtProduct.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                        long arg3) {
                    String selection = (String)arg0.getItemAtPosition(arg2);
                    txtProduct.setText(""+selection);
                }

            });

            imgRemove = ((ImageButton)mNewProduct.findViewById(R.id.imgyremove));
            imgScan = ((ImageButton)mNewProduct.findViewById(R.id.imgyscan));

        }



        // The first row gets no remove button, so at least one row stays on screen until
        // deleteProducts or ClearAll removes everything.
        if (addProduct_count == 0)
            imgRemove.setVisibility(View.INVISIBLE);
        else
            imgRemove.setVisibility(View.VISIBLE);

        final View mView = mNewProduct;

        // Removing a row lowers the count so the MaxStyleEntries check and the "first row" test
        // stay accurate.
        imgRemove.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                linearLayoutForm.removeView(mView);
                addProduct_count = addProduct_count - 1;
            }
        });
        final AutoCompleteTextView txtScanProduct = txtProduct;
        // Scanning records which row field should receive the barcode, removes any fragment in
        // fm_container before the reader opens, and starts the reader. commitAllowingStateLoss
        // lets the removal go through even if the activity state was already saved.
        imgScan.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                strAction = "SCAN";
                txtScannedProduct = txtScanProduct;
                FragmentManager fm = getActivity().getSupportFragmentManager() ;
                FragmentTransaction fragmentTransaction = fm.beginTransaction();
                Fragment cameraSource = fm.findFragmentById(R.id.fm_container);
                if (cameraSource != null) {
                    fragmentTransaction.remove(cameraSource);
                }
                fragmentTransaction.commitAllowingStateLoss();
                launchBarCodeActivity();

            }
        });

        Log.d("addNewProduct prod Cnt",addProduct_count.toString());
        // The count is raised before UpdateParamswrtPurpose runs, so its "no rows yet" test sees a
        // non-zero count and does not call addNewProduct again.
        addProduct_count = addProduct_count + 1;
        Log.d("addNewProduct prod Cnt",addProduct_count.toString());
        linearLayoutForm.addView(mNewProduct);
        Log.d("addNewProduct","2.4");

        // Each new row immediately gets the visibility and input rules of the current purpose.
        if(Commodity.equals("Fabric")){
            UpdateParamswrtPurposeFabric();
        }else{
            UpdateParamswrtPurpose();
        }

        Log.d("addNewProduct","end");
    }

    /**
     * The reader's result returns to onActivityResult with BARCODE_READER_ACTIVITY_REQUEST.
     */
    private void launchBarCodeActivity() {
        Intent intent = BarcodeReaderActivity.getLaunchIntent(getActivity(), true, false);
        startActivityForResult(intent, BARCODE_READER_ACTIVITY_REQUEST);
    }



    /**
     * For fabric, makes sure at least one row exists and then sets each row's fields for the
     * selected purpose. Purpose 01958 shows style, sample type, an integer quantity and remarks.
     * Purpose 01976 shows style, meters, rate and remarks. Any other purpose hides the rows and
     * the add button. The purpose text must be in arrePurpose.
     */
    public void UpdateParamswrtPurposeFabric(){
        if(addProduct_count == 0){
            addNewProduct();
        }
        Log.d("UpdateParamsFabric","1");
        String strPurposeCode = arrePurposeCode.get(arrePurpose.indexOf(sprPurpose.getText().toString().trim()));
        for(int i = 0;i<linearLayoutForm.getChildCount();i++){
            LinearLayout llIndentLayout = (LinearLayout) linearLayoutForm.getChildAt(i);
            TextInputLayout inputLayoutfProduct = (TextInputLayout) llIndentLayout.findViewById(R.id.input_layout_style);
            MaterialBetterSpinner sprSampleType = ((MaterialBetterSpinner)llIndentLayout.findViewById(R.id.sprSType));
            TextInputEditText txtQty = (TextInputEditText)llIndentLayout.findViewById(R.id.txtMtrs);
            TextInputLayout inputLayoutfQty = (TextInputLayout) llIndentLayout.findViewById(R.id.input_layout_mtrs);

            TextInputLayout inputLayoutRate = (TextInputLayout) llIndentLayout.findViewById(R.id.input_layout_rate);
            TextInputLayout inputLayoutEDD = (TextInputLayout) llIndentLayout.findViewById(R.id.input_layout_EDD);

            TextInputEditText txtRemarks = (TextInputEditText)llIndentLayout.findViewById(R.id.txtRemarks);
            TextInputLayout inputLayoutfRemarks = (TextInputLayout) llIndentLayout.findViewById(R.id.input_layout_remarks);

            // Everything is first made visible and delivery-at hidden, so switching between
            // purposes never leaves fields hidden by an earlier choice.
            imgAddStyle.setVisibility(View.VISIBLE);
            llIndentLayout.setVisibility(View.VISIBLE);
            inputLayoutfProduct.setVisibility(View.VISIBLE);
            sprSampleType.setVisibility(View.VISIBLE);
            inputLayoutfQty.setVisibility(View.VISIBLE);

            inputLayoutRate.setVisibility(View.VISIBLE);
            inputLayoutEDD.setVisibility(View.VISIBLE);
            inputLayoutfRemarks.setVisibility(View.VISIBLE);
            inputlayoutDeliveryAt.setVisibility(View.GONE);
            Log.d("UpdateParamsFabric","1");
            //********************** Purpose
            if(strPurposeCode.equals("01958")){
                inputLayoutRate.setVisibility(View.GONE);
                inputLayoutEDD.setVisibility(View.GONE);
                inputLayoutfQty.setHint("Qty");
                txtQty.setInputType(InputType.TYPE_CLASS_NUMBER);
                inputlayoutDeliveryAt.setVisibility(View.VISIBLE);

            }else if (strPurposeCode.equals("01976")){ // Yardage
                sprSampleType.setVisibility(View.GONE);
                txtQty.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                // Meters accept decimal input, limited by a DecimalInputFilter built with 5 and 2;
                // the row check also requires a value above 0 and at most 50.
                txtQty.setFilters(new InputFilter[]{new DecimalInputFilter(5,2)});

                inputLayoutEDD.setVisibility(View.GONE);
                inputLayoutfQty.setHint("Mtrs");
                inputlayoutDeliveryAt.setVisibility(View.VISIBLE);


            }

            //************************ End
            else{
                // Rows are hidden rather than removed for purposes that do not use them, and the
                // row check then stores blank placeholders for them.
                llIndentLayout.setVisibility(View.GONE);
                imgAddStyle.setVisibility(View.GONE);

            }
        }


    }

    /**
     * For non-fabric commodities, makes sure at least one row exists and then shapes every row.
     * Purpose 01958 shows product and an integer quantity and hides rate and EDD; every other
     * purpose hides the rows and the add button.
     */
    public void UpdateParamswrtPurpose(){
        Log.d("UpdateParams","1");
        if(addProduct_count == 0){
            addNewProduct();
        }
        Log.d("UpdateParams","2");
        String strPurposeCode = arrePurposeCode.get(arrePurpose.indexOf(sprPurpose.getText().toString().trim()));

        int i;

        for(i = 0;i<linearLayoutForm.getChildCount();i++){
            LinearLayout llIndentLayout = (LinearLayout) linearLayoutForm.getChildAt(i);
            TextInputLayout inputLayoutfProduct = (TextInputLayout) llIndentLayout.findViewById(R.id.input_layout_yproduct);
            TextInputEditText txtQty = (TextInputEditText)llIndentLayout.findViewById(R.id.txtyQty);
            TextInputLayout inputLayoutfQty = (TextInputLayout) llIndentLayout.findViewById(R.id.input_layout_yqty);
            Log.d("UpdateParams","3");
            TextInputLayout inputLayoutRate = (TextInputLayout) llIndentLayout.findViewById(R.id.input_layout_yrate);
            TextInputLayout inputLayoutEDD = (TextInputLayout) llIndentLayout.findViewById(R.id.input_layout_yEDD);
            Log.d("UpdateParams","4");
            imgAddStyle.setVisibility(View.VISIBLE);
            llIndentLayout.setVisibility(View.VISIBLE);
            inputLayoutfProduct.setVisibility(View.VISIBLE);
            inputLayoutfQty.setVisibility(View.VISIBLE);

            inputLayoutRate.setVisibility(View.VISIBLE);
            inputLayoutEDD.setVisibility(View.VISIBLE);
            inputlayoutDeliveryAt.setVisibility(View.GONE);
                Log.d("UpdateParams","6");
                if(strPurposeCode.equals("01958")){
                    inputLayoutRate.setVisibility(View.GONE);
                    inputLayoutEDD.setVisibility(View.GONE);
                    txtQty.setInputType(InputType.TYPE_CLASS_NUMBER);
                    inputlayoutDeliveryAt.setVisibility(View.VISIBLE);
                }
                else{
                    llIndentLayout.setVisibility(View.GONE);
                    imgAddStyle.setVisibility(View.GONE);
            }
        }


    }



    /**
     * Removes every row by repeatedly taking child 0. The count is read once before the loop
     * because each removal shifts the remaining children down. addProduct_count is left for the
     * caller to reset.
     */
    public void deleteProducts(){
        Log.d("MSg ","Before Delete");
        LinearLayout prodData;
        int i =0;
        int childcnt = linearLayoutForm.getChildCount();
        for(i = 0;i < childcnt;i++){
            prodData = (LinearLayout) linearLayoutForm.getChildAt(0);
            linearLayoutForm.removeView(prodData);
        }
        Log.d("MSg ","After Delete");
    }

    /**
     * Rebuilds non-fabric rows from the arr_* lists. Because deleteProducts empties the layout
     * first, the row added in pass i sits at index i and receives the values from index i of the
     * lists.
     */
    public void FillValues(){

        deleteProducts();

        for(int i = 0; i < arr_prod.size(); i++) {
            Log.d("Array cnt : ",String.valueOf(i));
            LinearLayout llIndentLayout;
            TextInputEditText TxtyQty,txtRate,txtEDD;
            AutoCompleteTextView txtyProduct;

            addNewProduct();
            llIndentLayout = (LinearLayout) linearLayoutForm.getChildAt(i);
            txtyProduct= ((AutoCompleteTextView)llIndentLayout.findViewById(R.id.txtyProduct));
            TxtyQty=((TextInputEditText)llIndentLayout.findViewById(R.id.txtyQty));
            txtRate=((TextInputEditText)llIndentLayout.findViewById(R.id.txtyRate));
            txtEDD=((TextInputEditText)llIndentLayout.findViewById(R.id.txtyEDD));

            txtyProduct.setText(arr_prod.get(i).toString());
            TxtyQty.setText(arr_mtrs.get(i));
            txtRate.setText(arr_rate.get(i));
            txtEDD.setText(arr_edd.get(i));

        }


    }

    /**
     * Fabric version of FillValues: same rebuild, also restoring sample type and remarks. It
     * relies on the same empty-layout start so that row i matches list index i.
     */
    public void FillValuesFabric(){

        deleteProducts();

        for(int i = 0; i < arr_prod.size(); i++) {
            Log.d("Array cnt : ",String.valueOf(i));
            LinearLayout llIndentLayout;
            TextInputEditText txtMtrs,txtRate,txtEDD,txtRemarks;
            AutoCompleteTextView txtProduct;
            MaterialBetterSpinner sprSampleType;
            addNewProduct();
            llIndentLayout = (LinearLayout) linearLayoutForm.getChildAt(i);

            txtProduct= ((AutoCompleteTextView)llIndentLayout.findViewById(R.id.txtStyle));
            sprSampleType= ((MaterialBetterSpinner)llIndentLayout.findViewById(R.id.sprSType));
            txtMtrs=((TextInputEditText)llIndentLayout.findViewById(R.id.txtMtrs));
            txtRate=((TextInputEditText)llIndentLayout.findViewById(R.id.txtRate));
            txtEDD=((TextInputEditText)llIndentLayout.findViewById(R.id.txtEDD));
            txtRemarks=((TextInputEditText)llIndentLayout.findViewById(R.id.txtRemarks));
            txtProduct.setText(arr_prod.get(i).toString());
            sprSampleType.setText(arr_stype.get(i).toString());
            txtMtrs.setText(arr_mtrs.get(i));
            txtRate.setText(arr_rate.get(i));
            txtEDD.setText(arr_edd.get(i));
            txtRemarks.setText(arr_rem.get(i));

        }


    }

    /**
     * Validates fabric rows for the current purpose and rewrites the seven arr_* lists from them.
     * It returns false at the first bad field, leaving the lists holding only the rows checked
     * before it. Rows of other purposes are stored as blank placeholders, so the lists always end
     * with one entry per row when it returns true.
     */
    public boolean CheckFillArrayValuesFabric() {
        int i = 0;
        String strPurpose = sprPurpose.getText().toString().trim();
        String strPurposeCode = arrePurposeCode.get(arrePurpose.indexOf(strPurpose));
        LinearLayout llIndentLayout;

        arr_prod.clear();
        arr_pid.clear();
        arr_stype.clear();
        arr_mtrs.clear();
        arr_rate.clear();
        arr_edd.clear();
        arr_rem.clear();

        for (i = 0; i < linearLayoutForm.getChildCount(); i++) {
            llIndentLayout = (LinearLayout) linearLayoutForm.getChildAt(i);

            TextInputLayout inputLayoutfProduct = (TextInputLayout) llIndentLayout.findViewById(R.id.input_layout_style);

            TextInputLayout inputLayoutfQty = (TextInputLayout) llIndentLayout.findViewById(R.id.input_layout_mtrs);

            TextInputLayout inputLayoutfRate = (TextInputLayout) llIndentLayout.findViewById(R.id.input_layout_rate);

            TextInputLayout inputLayoutEDD = (TextInputLayout) llIndentLayout.findViewById(R.id.input_layout_EDD);

            TextInputLayout inputLayoutRemarks = (TextInputLayout) llIndentLayout.findViewById(R.id.input_layout_remarks);

            AutoCompleteTextView txtProduct = ((AutoCompleteTextView) llIndentLayout.findViewById(R.id.txtStyle));

            String product = txtProduct.getText().toString().trim();
            MaterialBetterSpinner sprSampleType = ((MaterialBetterSpinner) llIndentLayout.findViewById(R.id.sprSType));

            String stype = sprSampleType.getText().toString().trim();

            TextInputEditText txtQty = (TextInputEditText)llIndentLayout.findViewById(R.id.txtMtrs);
            String qty = txtQty.getText().toString().trim();

            TextInputEditText txtfRate = (TextInputEditText)llIndentLayout.findViewById(R.id.txtRate);
            String strRate = txtfRate.getText().toString().trim();

            TextInputEditText txtfEDD = (TextInputEditText)llIndentLayout.findViewById(R.id.txtEDD);
            String edd = txtfEDD.getText().toString().trim();

            TextInputEditText txtRemarks = (TextInputEditText)llIndentLayout.findViewById(R.id.txtRemarks);
            String remarks = txtRemarks.getText().toString().trim();

            // For purpose 01976 a row needs a known style not used by an earlier row, meters above
            // 0 and at most 50, and a whole-number rate above 0. For example, meters "12.5" passes
            // and "60" is refused.
            if (strPurposeCode.equals("01976")) {
                if (product.isEmpty()) {
                    inputLayoutfProduct.setError("Enter Style");
                    txtProduct.requestFocus();
                    return false;
                } else if(arrStyle.indexOf(txtProduct.getText().toString().trim()) == -1){
                    inputLayoutfProduct.setError("Invalid Style");
                    txtProduct.requestFocus();
                    return false;
                }
                else if(arr_prod.size() > 0){
                    if(arr_prod.indexOf(txtProduct.getText().toString().trim()) != -1){
                        inputLayoutfProduct.setError("Duplicate Style");
                        txtProduct.requestFocus();
                        return false;
                    }
                }
                inputLayoutfProduct.setErrorEnabled(false);


                if (qty.isEmpty()) {
                    inputLayoutfQty.setError("Enter Meters");
                    txtQty.requestFocus();
                    return false;
                }else if(Double.parseDouble(qty) <= 0 || Double.parseDouble(qty) > 50){
                    inputLayoutfQty.setError("Invalid Meters");
                    txtQty.requestFocus();
                    return false;
                } else {
                    inputLayoutfQty.setErrorEnabled(false);
                }


                if (strRate.isEmpty()) {                            //Alert Enter - "Rate"
                    inputLayoutfRate.setError("Enter Rate");
                    txtfRate.requestFocus();
                    return false;
                }else if(Integer.parseInt(strRate) <= 0){
                    inputLayoutfRate.setError("Invalid Rate");
                    txtfRate.requestFocus();
                    return false;
                } else {
                    inputLayoutfRate.setErrorEnabled(false);
                }
            }
            // For purpose 01958 a row needs a known, unrepeated style, a sample type other than
            // "Y", and a positive quantity of at most two characters. For example, "25" passes,
            // while "100" fails on length.
            if (strPurposeCode.equals("01958") ) {
                if (product.isEmpty()) {
                    inputLayoutfProduct.setError("Enter Style");
                    txtProduct.requestFocus();
                    return false;
                } else if (arrStyle.indexOf(txtProduct.getText().toString().trim()) == -1) {     //Alert - "Invalid Style"
                    inputLayoutfProduct.setError("Invalid Style");
                    txtProduct.requestFocus();
                    return false;
                } else if(arr_prod.size() > 0){
                    if (arr_prod.indexOf(txtProduct.getText().toString().trim()) != -1) {   //Alert - "Duplicate Style"
                        inputLayoutfProduct.setError("Duplicate Style");
                        txtProduct.requestFocus();
                        return false;
                    }
                }

                if(stype.isEmpty()){                            //Alert = "Select Sample Type"
                    sprSampleType.setError("Select Sample Type");
                    sprSampleType.requestFocus();
                    return false;
                }else if (stype.equals("Y")) {                       //Alert = "Invalid Sample Type"
                    sprSampleType.setError("Invalid Sample Type");
                    sprSampleType.requestFocus();
                    return false;
                }

                if (qty.isEmpty()) {                            //"Enter Qty"
                    inputLayoutfQty.setError("Enter Qty");
                    txtQty.requestFocus();
                    return false;
                }else if(Double.parseDouble(qty) <= 0){                                  //Alert - "Invalid Qty"
                    inputLayoutfQty.setError("Invalid Qty");
                    txtQty.requestFocus();
                    return false;
                }else if(txtQty.getText().toString().trim().length() > 2){
                    inputLayoutfQty.setError("Invalid Qty");
                    txtQty.requestFocus();
                    return false;
                } else {
                    inputLayoutfProduct.setErrorEnabled(false);
                }
            }

            // 01958 rows send rate and EDD as "0". 01976 rows send the sample type "Y" with the
            // entered rate. Fabric rows never carry a PID.
            if (strPurposeCode.equals("01958")){
                arr_prod.add(product);
                arr_pid.add("");
                arr_stype.add(stype);
                arr_mtrs.add(qty);
                arr_rate.add("0");
                arr_edd.add("0");
                arr_rem.add(remarks);
            }else if(strPurposeCode.equals("01976")){
                Log.d("Yardage Request", product);
                arr_prod.add(product);
                arr_pid.add("");
                arr_stype.add("Y");
                arr_mtrs.add(qty);
                arr_rate.add(strRate);
                arr_edd.add("0");
                arr_rem.add(remarks);
            }else{
                arr_prod.add("");
                arr_pid.add("");
                arr_stype.add("");
                arr_mtrs.add("0");
                arr_rate.add("0");
                arr_edd.add("0");
                arr_rem.add("");
            }
        }//for End
        return true;
    }

    /**
     * Non-fabric version of the row check. Only purpose 01958 is validated, with the same rules as
     * the fabric quantity check. The product's PID is taken from arrPID at the product's index in
     * arrStyle. Other purposes store blank placeholders so the lists still have one entry per row.
     */
    public boolean CheckFillArrayValues() {

        int i = 0;
        String strPurpose = sprPurpose.getText().toString().trim();
        String strPurposeCode = arrePurposeCode.get(arrePurpose.indexOf(strPurpose));
        LinearLayout llIndentLayout;
        arr_prod.clear();
        arr_pid.clear();
        arr_stype.clear();
        arr_mtrs.clear();
        arr_rate.clear();
        arr_edd.clear();
        arr_rem.clear();

            Log.d("Check",String.valueOf(linearLayoutForm.getChildCount()));
        for(i = 0;i<linearLayoutForm.getChildCount();i++){
            llIndentLayout = (LinearLayout) linearLayoutForm.getChildAt(i);
            Log.d("Check","1");
            TextInputLayout inputLayoutfProduct = (TextInputLayout) llIndentLayout.findViewById(R.id.input_layout_yproduct);
            TextInputLayout inputLayoutfQty = (TextInputLayout) llIndentLayout.findViewById(R.id.input_layout_yqty);
            TextInputLayout inputLayoutRate = (TextInputLayout) llIndentLayout.findViewById(R.id.input_layout_yrate);
            TextInputLayout inputLayoutEDD = (TextInputLayout) llIndentLayout.findViewById(R.id.input_layout_yEDD);
            Log.d("Check","2");
            AutoCompleteTextView txtyProduct = ((AutoCompleteTextView)llIndentLayout.findViewById(R.id.txtyProduct));
            String product = txtyProduct.getText().toString().trim();
            TextInputEditText txtyQty = (TextInputEditText) llIndentLayout.findViewById(R.id.txtyQty);
            String qty = txtyQty.getText().toString().trim();
            TextInputEditText txtyRate = (TextInputEditText) llIndentLayout.findViewById(R.id.txtyRate);
            String rate =txtyRate.getText().toString().trim();
            TextInputEditText txtyEDD = (TextInputEditText) llIndentLayout.findViewById(R.id.txtyEDD);
            String edd =txtyEDD.getText().toString().trim();
            String strPid = "";

            Log.d("strPurposeCode",strPurposeCode);
            if (strPurposeCode.equals("01958")){
                if (product.isEmpty()) {                            //Alert - "Enter Product"
                    inputLayoutfProduct.setError("Enter Product");
                    txtyProduct.requestFocus();
                    return false;
                } else if(arrStyle.indexOf(txtyProduct.getText().toString().trim()) == -1){     //Alert - "Invalid Product"
                    inputLayoutfProduct.setError("Invalid Product");
                    txtyProduct.requestFocus();
                    return false;
                } else if(arr_prod.size() > 0){
                    if(arr_prod.indexOf(txtyProduct.getText().toString().trim()) != -1){   //Alert - "Duplicate Product"
                        inputLayoutfProduct.setError("Duplicate Product");
                        txtyProduct.requestFocus();
                        return false;
                    }
                }
                if (qty.isEmpty()) {                            //"Enter Qty"
                    inputLayoutfQty.setError("Enter Qty");
                    txtyQty.requestFocus();
                    return false;
                } else if(Double.parseDouble(qty) <= 0){                                  //Alert - "Invalid Qty"
                    inputLayoutfQty.setError("Invalid Qty");
                    txtyQty.requestFocus();
                    return false;
                } else if(txtyQty.getText().toString().trim().length() > 2){
                    inputLayoutfQty.setError("Invalid Qty");
                    txtyQty.requestFocus();
                    return false;
                } else {
                    inputLayoutfProduct.setErrorEnabled(false);
                }
                strPid = arrPID.get(arrStyle.indexOf(product));
            }

                if (strPurposeCode.equals("01958")){
                    arr_prod.add(product);
                    arr_pid.add(strPid);
                    arr_stype.add("");
                    arr_mtrs.add(qty);
                    arr_rate.add("0");
                    arr_edd.add("0");
                    arr_rem.add("");
                }else{
                    arr_prod.add("");
                    arr_pid.add("");
                    arr_stype.add("");
                    arr_mtrs.add("0");
                    arr_rate.add("0");
                    arr_edd.add("0");
                    arr_rem.add("");

            }
        }//for End
        return true;
    }

    /**
     * Builds a chooser listing every activity that can take a photo and every activity that can
     * pick an image. The last collected intent, or one whose component class name equals the app
     * package string, becomes the chooser's main intent; the others are shown as extra choices. At
     * least one such activity must be installed.
     */
    public Intent getPickImageChooserIntent() {
        List <Intent>allIntents = new ArrayList<>();
        PackageManager packageManager = getActivity().getPackageManager();

        Intent captureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
        // Each intent is pinned to one resolving activity so the chooser shows them as separate
        // entries.
        for (ResolveInfo res: listCam) {
            Intent intent = new Intent(captureIntent);
            intent.setComponent(new ComponentName(res.activityInfo.packageName,res.activityInfo.name));
            intent.setPackage(res.activityInfo.packageName);
            allIntents.add(intent);
        }
        Intent galleryintent = new Intent(Intent.ACTION_GET_CONTENT);
        galleryintent.setType("image/*");

        List<ResolveInfo> listGallary = packageManager. queryIntentActivities(galleryintent, 0);
        for (ResolveInfo res : listGallary) {
            Intent intent = new Intent(galleryintent);
            intent.setComponent(new ComponentName(res.activityInfo.packageName,res.activityInfo.name));
            intent.setPackage(res.activityInfo.packageName);
            allIntents.add(intent);
        }
        Intent mainIntent = allIntents.get(allIntents.size() - 1);
        for (Intent intent : allIntents) {
            if (intent.getComponent().getClassName().equals("com.obrora.sudarshana.activitymanager")) {
                mainIntent = intent;
                break;
            }
        }
        // The main intent is taken out of the extras so the chooser does not show it twice.
        allIntents.remove(mainIntent);
        Intent chooserIntent = Intent.createChooser(mainIntent,"Select source");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,allIntents.toArray(new Parcelable[allIntents.size()]) );
        return chooserIntent;
    }

    //***************************TextInputLayout *************************
    //Input Layout;
    TextInputLayout inputLayoutDate,inputlayoutEvent,inputLayoutParty,inputLayoutCity,inputLayoutCP,inputLayoutCN,
            inputLayoutAgenda,inputlayoutNFD,inputLayoutNewParty,inputlayoutDeliveryAt;
    //**********************************************************************
    //****Refresh All Controls
    private void ClearAll(){
        try {
            dtpDate.setText(dateFormatter.format(newDate.getTime()));
            lseNew.setOn(false);
            SelID = "0";
        inputLayoutParty.setVisibility(View.VISIBLE);
        inputLayoutNewParty.setVisibility(View.GONE);
            sprChannel.setVisibility(View.INVISIBLE);
            txtDeliveryAt.setText("");
            txtEvent.setText("");
            txtParty.setText("");
            txtNewParty.setText("");
            txtCity.setText("");
            txtCP.setText("");
            txtCN.setText("");
            // Also closes the progress dialog in case a task left it showing.
            prgEDialog.dismiss();
            txtNFD.setText("");
            txtAgenda.setText("");


            deleteProducts();

            if(imgLayout.getChildCount() > 0){
                imgLayout.removeAllViews();
            }

            addImg_count = 0;
            addProduct_count = 0;
            imgAddStyle.setVisibility(View.GONE);
            Log.d("Clear ","imgAddStyle");
        }
        catch(Exception e){
            Log.d("Exception ",e.getMessage());
        }
    }

    /**
     * Scales so the longer side becomes newWidth while keeping the aspect ratio. For example,
     * 2000x1000 (ratio 2) gives 500x250, and 1000x2000 (ratio 0.5) gives 250x500. A square image
     * becomes 500x500.
     */
    public Bitmap getResizedBitmap(Bitmap bm, int newWidth)
    {
        int width = bm.getWidth();
        int height = bm.getHeight();
        float ratioBitmap = (float) width / (float) height;
        int newHeight;

        if(ratioBitmap > 1){
          newHeight = (int) (newWidth / ratioBitmap);
        }else {
         newHeight = newWidth;
         newWidth = (int) (newWidth * ratioBitmap);
        }
        Bitmap resized = Bitmap.createScaledBitmap(bm, newWidth, newHeight, true);
        return resized;
    }

    /**
     * Shows a long snackbar on the activity's content view with the message text in yellow (RGB
     * 255,193,7) capitals.
     */
    public void showSnackbar (String mMsg)
    {
        Snackbar snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), mMsg, Snackbar.LENGTH_LONG);
        snackbar.show();
        View sbView = snackbar.getView();
        TextView textView = (TextView) sbView.findViewById(com.google.android.material.R.id.snackbar_text);
        textView.setTextColor(Color.rgb(255, 193, 7));    //Yellow color
        textView.setAllCaps(true);
        snackbar.show();
    }
    //*****************************************************************************
    private class DownloadImagefromURL extends AsyncTask<String, Void, Bitmap> {

        public DownloadImagefromURL() {
            Log.d("Msg : ", "Before Download");
        }

        protected Bitmap doInBackground(String... urls) {
                String urldisplay = urls[0];
                Log.d("Msg : ", urldisplay);
                Bitmap mIcon1 = null;
                // Any failure to open or decode leaves the result null, and addImage then shows
                // "Image could not be loaded" instead of adding a slot.
                try (InputStream in = new URL(urldisplay).openStream()) {
                    mIcon1 = BitmapFactory.decodeStream(in);
                } catch (Exception e) {
                    Log.e("Error", e.getMessage());
                    e.printStackTrace();
                }
            return mIcon1;
        }

        protected void onPostExecute(Bitmap result) {
            Log.d("Msg : ", "After Download");
            addImage(result);
        }
    }

    /**
     * Closes the soft keyboard before validation or dialogs. Each call passes a field's window
     * token, and all the fields share the fragment's window.
     */
    private void HideKeyBoard(){
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(txtEvent.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(txtParty.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(dtpDate.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(txtCity.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(txtCP.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(txtCN.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(txtAgenda.getWindowToken(), 0);
    }


    /**
     * Edit-mode loader. onPreExecute completes the URL and shows the dialog, doInBackground
     * fetches and parses the record into fields and the arr_* lists, and onPostExecute fills the
     * form from them. ErrMsg "Clear" marks success; any other text is shown instead.
     */
    private class getActivityforEditing extends AsyncTask<Void, Void, Void> {
        protected void onPreExecute() {
            super.onPreExecute();

            // calling the Php page
            editurl = editurl + DeviceID;
            try {
                editurl = editurl+"&isodocno=" + URLEncoder.encode(IsoDocNo,"UTF-8") + "&style=" + URLEncoder.encode("","UTF-8");
                editurl = editurl.replace("+", "%20");
            }catch(Exception e){
                Toast.makeText(getActivity(),"Wrong Entry (URL)...", Toast.LENGTH_SHORT).show();
            }

            editurl = editurl.replace(" ", "%20");
            Log.d("forEditing  : ", editurl);

            prgEDialog.setMessage("Fetching Request ..... ");
            prgEDialog.show();

            // Reset to the success marker; doInBackground overwrites it only on failure.
            ErrMsg = "Clear";
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Creating service handler class instance
            try {
                ServiceHandler sh = new ServiceHandler();
                // Making a request to url and getting response
                String jsonStr = sh.makeServiceCall(editurl, ServiceHandler.GET);

                if (jsonStr != null) {
                    try {
                        JSONObject jsonObj = new JSONObject(jsonStr);
                        Log.d("In Background  : ","1");
                        // The reply is an object "MM" holding array "H" with header fields, array
                        // "D" with one entry per row, and array "I" with image URLs. A missing key
                        // throws and becomes an "Error 1" message.
                        JSONObject md = jsonObj.getJSONObject("MM");
                        Log.d("In Background  : ","2");

                        // Getting JSON Array node
                        MMH = md.getJSONArray("H");
                        Log.d("In Background  : ","3");
                        // If "H" has several entries, the last one's values are kept.
                        for (int i = 0; i < MMH.length(); i++) {
                            JSONObject MD = MMH.getJSONObject(i);
                            strmdate = MD.getString("mdate");
                            stragenda = MD.getString("agenda");
                            strparty = MD.getString("party");
                            strcity = MD.getString("city");
                            strcp = MD.getString("cp");
                            strcn = MD.getString("cn");
                            strda = MD.getString("da");
                            // The "new" flag is read as a boolean and kept as the text "true" or
                            // "false" for onPostExecute.
                            strnew = String.valueOf(MD.getBoolean("new"));
                            strpur = MD.getString("pur");
                            strmode = MD.getString("mode");
                            strnfd = MD.getString("nfd");
                            strevent = MD.getString("en");
                            strcha = MD.getString("cha");
                        }
                        MMD = md.getJSONArray("D");
                        Log.d("In Background  : ","2");
                        // Rows are appended in server order to the parallel lists; they start
                        // empty for a new fragment instance.
                        for (int i = 0; i < MMD.length(); i++) {
                            JSONObject MD = MMD.getJSONObject(i);

                            arr_prod.add(MD.getString("style"));
                            arr_pid.add(MD.getString("pid"));

                            arr_stype.add(MD.getString("st"));

                            arr_mtrs.add(MD.getString("mtrs"));

                            arr_rate.add(MD.getString("rate"));

                            arr_edd.add(MD.getString("edd"));


                            arr_rem.add(MD.getString("rem"));


                        }

//************************************************************************************************
                        MMI = md.getJSONArray("I");
                        Log.d("In Background  : ","2");
                        for (int i = 0; i < MMI.length(); i++) {
                            JSONObject MD = MMI.getJSONObject(i);

                            arr_img.add(MD.getString("img"));
                            Log.d("URL : ",MD.getString("img"));

                        }
//***********************************************************************************************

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

        /**
         * On error, closes the dialog and shows the message without touching the form. On success,
         * fills the header fields, switches the party mode, sets the purpose, rebuilds the rows
         * from the lists and starts one download per stored image.
         */
        protected void onPostExecute(Void result) {
            Log.d("Error ", ErrMsg);
            super.onPostExecute(result);
            if (!ErrMsg.equals("Clear")) {
                prgEDialog.dismiss();
                showSnackbar(ErrMsg);
                return;
            }
            //***Filling form

            txtAgenda.setText(stragenda);
            Log.d("Msg : ", "1111");
            // A new party goes into the free-text field with the toggle on. The channel spinner is
            // shown only for the Fabric commodity.
            if(strnew.equals("true")){//**
                txtNewParty.setText(strparty);
                lseNew.setOn(true);
                SelID = "1";
                inputLayoutNewParty.setVisibility(View.VISIBLE);
                inputLayoutParty.setVisibility(View.GONE);
                if(Commodity.equals("Fabric")) {
                    sprChannel.setVisibility(View.VISIBLE);
                }else{
                    sprChannel.setVisibility(View.INVISIBLE);
                }
            }else{
                txtParty.setText(strparty);
                lseNew.setOn(false);
                SelID = "0";
                inputLayoutParty.setVisibility(View.VISIBLE);
                inputLayoutNewParty.setVisibility(View.GONE);
                sprChannel.setVisibility(View.INVISIBLE);
            }
            txtEvent.setText(strevent);
            sprChannel.setText(strcha);
            txtCity.setText(strcity);
            txtCP.setText(strcp);
            txtCN.setText(strcn);

            txtDeliveryAt.setText(strda);
            Log.d("Msg : ", "2222");
            // Setting the purpose fires the purpose watcher, which may add a first row. Resetting
            // the count and then calling FillValues or FillValuesFabric below discards it and
            // rebuilds exactly one row per fetched entry. The fetched purpose text must be in
            // arrePurpose.
            sprPurpose.setText(strpur);
        txtNFD.setText(strnfd);


            addProduct_count = 0;
                    if(Commodity.equals("Fabric")){
                        FillValuesFabric();
                    }else{
                        FillValues();
                    }

            // The date is set last, after the rows are rebuilt.
            dtpDate.setText(strmdate);
            prgEDialog.dismiss();
            Log.d("Msg : ","End Post Execute");
            addImg_count= 0;

            // Each image is fetched by its own task and added to imgLayout when its download
            // finishes.
            for(int i = 0; i < arr_img.size(); i++) {
                new DownloadImagefromURL().execute(arr_img.get(i));

            }
        }
    }

    /**
     * Sends the prepared mmurl, reads the server's reply and then either clears the form, returns
     * to ViewActivity, or offers to continue with the same header when the row limit was filled.
     */
    private class CreateMM extends AsyncTask<Void, Void, Void> {

        protected void onPreExecute() {
            super.onPreExecute();

            Log.d("Create URL ",mmurl);
            prgEDialog.setMessage("Sending Request ..... ");
            prgEDialog.show();

        }

        @Override
        protected Void doInBackground(Void... params) {
            // msg is reset so that a failed request cannot leave an earlier "0" that would be read
            // as success.
            msg = "";
            // Creating service handler class instance
            try {
                ServiceHandler sh = new ServiceHandler();
                // Making a request to url and getting response
                String jsonStr = sh.makeServiceCall(mmurl, ServiceHandler.GET);

                if (jsonStr != null) {
                    try {
                        JSONObject jsonObj = new JSONObject(jsonStr);

                        // Getting JSON Array node
                        SOMsg = jsonObj.getJSONArray("MM");

                        for (int i = 0; i < SOMsg.length(); i++) {
                            JSONObject MD = SOMsg.getJSONObject(i);
                            ErrMsg = MD.getString("msg");
                            msg = MD.getString("err");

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

        /**
         * The server's message is shown in every case. Only err "0" continues to the clear or
         * follow-up steps; any other value leaves the form filled so it can be corrected and sent
         * again.
         */
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            prgEDialog.dismiss();

            //***Clear All controls
            showSnackbar(ErrMsg);
            Log.d("Msg : ",ErrMsg);
            if("0".equals(msg)){
              Log.d("Msg : ","11");

                // When the submission used every allowed row (for example 5 of 5), the user may
                // keep the header and start a fresh set of rows.
                if(addProduct_count == MaxStyleEntries) {
                    AlertDialog.Builder Stylebuilder = new AlertDialog.Builder(getActivity());
                    Stylebuilder.setTitle(getActivity().getTitle());
                    Stylebuilder.setIcon(R.mipmap.ic_launcher);
                    Stylebuilder.setMessage("Proceed with Same Terms?");
                    Stylebuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                        // Yes switches to create mode (EditActivity "0", empty IsoDocNo) and
                        // replaces the rows with one empty row, so the next send creates a new
                        // record with the same header fields.
                        public void onClick(DialogInterface dialog, int which) {
                            EditActivity = "0";
                            IsoDocNo = "";
                            deleteProducts();
                            addProduct_count = 0;
                            addNewProduct();
                        }

                    });
                    Stylebuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // No clears the form and, when editing, goes back to ViewActivity.
                            ClearAll();
                            if(EditActivity.equals("1")) {
                                ViewActivity ldf = new ViewActivity();
                                getActivity().getSupportFragmentManager()
                                        .beginTransaction()
                                        .replace(R.id.flContent, ldf)
                                        .commit();
                                Log.d("Msg : ","3");
                            }
                            dialog.dismiss();
                        }
                    });
                    AlertDialog alert = Stylebuilder.create();
                    alert.show();
                }else {
                    // Below the row limit the form is cleared straight away, and edit mode returns
                    // to ViewActivity.
                    ClearAll();
                    if(EditActivity.equals("1")) {
                        ViewActivity ldf = new ViewActivity();
                        getActivity().getSupportFragmentManager()
                                .beginTransaction()
                                .replace(R.id.flContent, ldf)
                                .commit();
                        Log.d("Msg : ","3");
                    }
                }

                     Log.d("Msg : ",EditActivity);

            }
        }
    }


}
