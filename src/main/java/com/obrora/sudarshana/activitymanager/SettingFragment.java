/*
 * Lets the user pick a commodity from those allowed, then fetches that commodity's defaults from
 * the server and stores them in the shared Globals application object. onCreateView reads the
 * user, page names and commodity lists from Globals, shows only the radio buttons named in
 * gCommodity and preselects the saved one; checking a button updates strCommodity. Submit runs
 * GetDefaults, which builds the request from durl and strCommodity, parses the JSON reply on a
 * worker thread into Globals, and on success opens RecordActivity in flContent. Cancel opens
 * RecordActivity without fetching. The progress dialog field is shared by the task, Cancel and
 * onDestroy.
 */
package com.obrora.sudarshana.activitymanager;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingFragment extends Fragment {
	/**
	 * Set to "1" on creation and to "0" after a successful fetch or when Cancel is pressed.
	 */
	String OnLoad;
	String User;
	String DeviceID;
	NavigationView navigationView;
	/**
	 * Commodity is the one saved in Globals; gCommodity is a comma-separated list of the
	 * commodities the user may choose, such as "Yarn,Fabric".
	 */
	String Commodity;
	String gCommodity;
	RadioGroup optCommodity;
	RadioButton optYarn;
	RadioButton optFabric;
	RadioButton optGlove;
	Button btnSubmit;
	Button btnCancel;
	
	private String baseurl;
	private String PHPPage;
	private String PHPHomePage;
	private ArrayList<String> arrPurpose = new ArrayList<String>();
	private ArrayList<String> arrPurposeCode = new ArrayList<String>();
	private ArrayList<String> arrSampleType = new ArrayList<String>();
	private ArrayList<String> arrStyle = new ArrayList<String>();
	private ArrayList<String> arrParty = new ArrayList<String>();
	private ArrayList<String> arrCity = new ArrayList<String>();

	private String durl, surl;
	ProgressDialog prgSetDialog;
	/**
	 * Commodity sent with the request; starts from the saved Commodity and then follows the radio
	 * selection. Stays null if the saved value matches none of the three and no button is checked.
	 */
	String strCommodity;
	/**
	 * Empty after a successful fetch, otherwise the text shown in a toast; reset at the start of
	 * each GetDefaults run.
	 */
	String ErrMsg;

	/**
	 * Hold the last parsed array of each section of the reply; filled by GetDefaults.
	 */
	JSONArray tPMsg = null;
	JSONArray PMsg = null;
	JSONArray EMsg = null;
	JSONArray ePMsg = null;
	JSONArray STMsg = null;
	JSONArray SMsg = null;
	JSONArray CMsg = null;
	JSONArray MMsg = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
    	setHasOptionsMenu(true);
    	OnLoad = "1";
		super.onCreate(savedInstanceState);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState){
		View rootView = inflater.inflate(R.layout.fragment_settings, container, false);
        Log.d("Settings Fragment", "1");
        // The fragment must be created with arguments, since getString is called on them; the
        // value read here is then replaced by the one kept in Globals.
        DeviceID = this.getArguments().getString("DeviceID");
        Globals globals = ((Globals)getActivity().getApplicationContext());
        DeviceID = globals.getDeviceID();
        User = globals.getUserName();

        arrParty = globals.getarrParty();
        arrPurpose = globals.getarrPurpose();
        arrSampleType = globals.getarrSampleType();
        arrStyle = globals.getarrStyle();
        arrCity = globals.getarrCity();

    	PHPPage = globals.getPHPPage();
    	PHPHomePage = globals.getPHPHomePage();
        Log.d("Settings Fragment", "2");
        
    	// Base request for defaults; GetDefaults escapes its spaces and then appends the
    	// commodity.
    	durl = "https://server.example/ActivityManager/" + PHPPage + "?flag=getDefaults";
        Log.d("Settings Fragment", "3");

        optCommodity = (RadioGroup)rootView.findViewById(R.id.optCommodity);
        optYarn = (RadioButton)rootView.findViewById(R.id.optYarn);
        optGlove = (RadioButton)rootView.findViewById(R.id.optGlove);
        optFabric = (RadioButton)rootView.findViewById(R.id.optFabric);
        Commodity = globals.getCommodity();
        Log.d("Get  Commodity : ",Commodity);
        gCommodity = globals.getgCommodity();
        Log.d("Get g Commodity : ",gCommodity);
        // All three start hidden and are shown only when named exactly in gCommodity; "Yarn,Glove"
        // shows Yarn and Glove, while " Glove" with a leading space matches nothing.
        optYarn.setVisibility(View.INVISIBLE);
        optFabric.setVisibility(View.INVISIBLE);
        optGlove.setVisibility(View.INVISIBLE);
        String[] items = gCommodity.split(",");
        for (int t = 0; t < items.length; t++) {
        	if (items[t].equals("Yarn")) {optYarn.setVisibility(View.VISIBLE);}
        	if (items[t].equals("Fabric")) {optFabric.setVisibility(View.VISIBLE);}
        	if (items[t].equals("Glove")) {optGlove.setVisibility(View.VISIBLE);}
        }
        // Preselect the saved commodity; the listener is attached only afterwards, so strCommodity
        // has to be set here directly.
        if (Commodity.equals("Fabric")) {
        	optFabric.setChecked(true);
        	strCommodity = "Fabric";
        } else if (Commodity.equals("Yarn")) {
        	optYarn.setChecked(true);
        	strCommodity = "Yarn";
        }
        if (Commodity.equals("Glove")) {
        	optGlove.setChecked(true);
        	strCommodity = "Glove";
        }
        optCommodity.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

          @Override
          public void onCheckedChanged(RadioGroup group, int checkedId) {

            View choice = optCommodity.findViewById(checkedId);
            
            // The switches map the checked button's position among the group's children, 0 to
            // Yarn, 1 to Glove and 2 to Fabric, so the result follows the layout order of the
            // buttons, not their ids; any other position leaves strCommodity unchanged.
            String strIA = String.valueOf(optCommodity.indexOfChild(choice));
            int Iop = -1;
            switch (strIA) {
              case "0":
              	Iop = 0;
              	break;
              case "1":
              	Iop = 1;
              	break;
              case "2":
              	Iop = 2;
              	break;
            }
            
            switch (Iop) {
              case 0:
            	  strCommodity = "Yarn";
                  Log.d("Commodity ", strCommodity);
            	  break;
              case 1:
              	strCommodity = "Glove";
                  Log.d("Commodity ", strCommodity);
              	break;
              case 2:
            	  strCommodity = "Fabric";
                  Log.d("Commodity ", strCommodity);
          }
          }
        });

        btnSubmit = (Button)rootView.findViewById(R.id.btnSSubmit);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
        		Log.d("Msg :","Get defaults");
        		// Each click starts a new task; the task's dialog is not cancelable and covers the
        		// screen until it is hidden.
        		new GetDefaults().execute();

            }
        });
        btnCancel = (Button)rootView.findViewById(R.id.btnSCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
        		prgSetDialog = new ProgressDialog(getActivity());
        		
        		// Opens RecordActivity in its new-entry state (EditActivity "0", empty IsoDocNo)
        		// without fetching, so Globals keep their previous defaults.
        		Bundle bundle = new Bundle();
        		bundle.putString("EditActivity", "0");
        		bundle.putString("IsoDocNo", "");
        		Fragment fragment = new RecordActivity();
        		fragment.setArguments(bundle);

        		FragmentManager fragmentManager  = getActivity().getSupportFragmentManager();
        		fragmentManager.beginTransaction().replace(R.id.flContent, fragment).commit();
    		    Log.d("Msg","Defaults Fetched : "+ErrMsg);
    		    OnLoad = "0";

            }
        });
    	return rootView;
	}
    /**
     * Dismisses a dialog still showing when the fragment is destroyed, so it does not outlive the
     * screen it belongs to.
     */
    @Override public void onDestroy() {
        Log.d("Destroy ", "Settings");
        if (prgSetDialog != null) {
            prgSetDialog.dismiss();
        }
        super.onDestroy();
    }
	/**
	 * Fetches defaults for strCommodity and rebuilds the lists in Globals; the fragment fields
	 * surl and ErrMsg carry the request and the outcome between the task's phases.
	 */
	private class GetDefaults extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            // Showing progress dialog
        	durl = durl.replace(" ", "%20");
    		prgSetDialog = new ProgressDialog(getActivity());
    		prgSetDialog.setCancelable(false);
    		prgSetDialog.setMessage("Loading... ");
    		prgSetDialog.show();
    		// Only spaces in durl are escaped; strCommodity is appended after that, unescaped.
    		surl = durl + "&comm=" + strCommodity;
	        Log.d("Settings Defaults ", surl);
	        
    		// Cleared before each run so onPostExecute reports only this run's failure.
    		ErrMsg = "";
            super.onPreExecute();
        }
 
        @Override
        protected Void doInBackground(Void... arg0) {
            // Returns with ErrMsg still empty when the fragment is detached; onPostExecute then
            // stops at its own getActivity check.
            if (getActivity() == null) {
                return null;
            }
    		final Globals globals = ((Globals)getActivity().getApplicationContext());
            try {
            // Creating service handler class instance
            ServiceHandler sh = new ServiceHandler();
 
            // Making a request to url and getting response
            String jsonStr = sh.makeServiceCall(surl, ServiceHandler.GET);
            // A null reply means no body was received and is reported as a connection problem.
            if (jsonStr != null) {
                try {
                	
                    JSONObject jsonObj = new JSONObject(jsonStr);
 
                    // Getting JSON Array node
	            	jsonObj = jsonObj.getJSONObject("Array");
	            	// Saved before the sections are parsed, so it is kept even if a later section
	            	// fails.
	            	globals.setCommodity(strCommodity);

	            	Log.d("Msg ","Step1");
	            	
	            	// Each section clears its Globals lists and refills them in one loop, so
	            	// paired lists stay index-aligned: entry i of arrPurpose has its code at i of
	            	// arrPurposeCode. A missing key throws JSONException and stops parsing there,
	            	// leaving that section partly refilled and later sections as they were.
	            	globals.cleararrEvent();
	            	EMsg = jsonObj.getJSONArray("Event");
                    for (int a = 0; a < EMsg.length(); a++) {
                        JSONObject c = EMsg.getJSONObject(a);

                        String arrE = c.getString("e");
                        
                        globals.addarrEvent(arrE);
	        		    Log.d("Event : ",arrE);
                    }
                    
	            	globals.cleararrPurpose();
	            	globals.cleararrPurposeCode();
	            	PMsg = jsonObj.getJSONArray("Purpose");
                    for (int a = 0; a < PMsg.length(); a++) {
                        JSONObject c = PMsg.getJSONObject(a);

                        String arrP = c.getString("p");
                        String arrpid = c.getString("pid");
                        
                        globals.addarrPurpose(arrP);
                        globals.addarrPurposeCode(arrpid);
	        		    Log.d("purpose : ",arrP);
                    }

	            	globals.cleararrePurpose();
	            	globals.cleararrePurposeCode();
	            	ePMsg = jsonObj.getJSONArray("ePurpose");
                    for (int a = 0; a < ePMsg.length(); a++) {
                        JSONObject c = ePMsg.getJSONObject(a);

                        String arrP = c.getString("ep");
                        String arrpid = c.getString("epid");
                        
                        globals.addarrePurpose(arrP);
                        globals.addarrePurposeCode(arrpid);
	        		    Log.d("epurpose : ",arrP);
                    }

	            	globals.cleararrtPurpose();
	            	globals.cleararrtPurposeCode();
	            	tPMsg = jsonObj.getJSONArray("tPurpose");
                    for (int a = 0; a < tPMsg.length(); a++) {
                        JSONObject c = tPMsg.getJSONObject(a);

                        String arrP = c.getString("t");
                        String arrpid = c.getString("tid");
                        
                        globals.addarrtPurpose(arrP);
                        globals.addarrtPurposeCode(arrpid);
	        		    Log.d("tpurpose : ",arrP);
                    }

                    // Style names pair with the value under key p, stored in arrPID at the same
                    // index.
                    SMsg = jsonObj.getJSONArray("Style");
                    globals.cleararrStyle();
                    globals.cleararrPID();
                    for (int b = 0; b < SMsg.length(); b++) {
                        JSONObject c = SMsg.getJSONObject(b);
                        String arrS = c.getString("s");
                        String arrpid = c.getString("p");
                        globals.addarrStyle(arrS);
                        globals.addarrPID(arrpid);
	        		    Log.d("Style : ",arrS);
                    }
                    
                    // Each party entry puts its name p and city c into arrParty and arrCity at
                    // matching indices.
                    CMsg = jsonObj.getJSONArray("Party");
                    globals.cleararrParty();
                    globals.cleararrCity();
                    for (int c1 = 0; c1 < CMsg.length(); c1++) {
                        JSONObject c = CMsg.getJSONObject(c1);
                        String arrP = c.getString("p");
                        String arrC = c.getString("c");
                        globals.addarrParty(arrP);
                        globals.addarrCity(arrC);
	        		    Log.d("Party : ",arrP);
                    }

                    // Populate Global Variables
                    globals.setBlockCharacters(jsonObj.getString("Block"));
                    globals.setDispMyDespatches(jsonObj.getString("D"));
                    globals.setDispOutStanding(jsonObj.getString("OS"));
                    String pendingOrders  = jsonObj.getString("PO");
                    globals.setDispPendingOrders(pendingOrders);
                    // A non-numeric MaxStyleEntry throws NumberFormatException, which is not a
                    // JSONException and so lands in the outer catch with the same "Error : "
                    // prefix.
                    globals.setMaxStyleEntries(Integer.parseInt(jsonObj.getString("MaxStyleEntry")));
        		    Log.d("PO : ",pendingOrders);

                } catch (final JSONException e) {
                    ErrMsg = "Error : " + e.getMessage();
                }

            } else {
                ErrMsg = "Check Internet Connection";
            }
            } catch (Exception e) {
                ErrMsg = "Error : " + e.getMessage();
            }
 
            return null;
        }
 
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Hidden before the activity check so the dialog does not stay on screen when the
            // fragment is detached.
            prgSetDialog.hide();
            if (getActivity() == null) {
                return;
            }
            // Any error keeps the user on this screen with a toast; only an empty ErrMsg moves on.
            if (!ErrMsg.equals("")) {
                Toast.makeText(getActivity(), ErrMsg, Toast.LENGTH_SHORT).show();
                return;
            }
            Toast.makeText(getActivity(), "Settings Updated", Toast.LENGTH_SHORT).show();
		    OnLoad = "0";
    		
    		Bundle bundle = new Bundle();
    		bundle.putString("EditActivity", "0");
    		bundle.putString("IsoDocNo", "");
    		Fragment fragment = new RecordActivity();
    		fragment.setArguments(bundle);

    		FragmentManager fragmentManager  = getActivity().getSupportFragmentManager();
    		// commitAllowingStateLoss lets the replacement go through even if the activity saved
    		// its state while the request was running, a case in which commit would throw.
    		fragmentManager.beginTransaction().replace(R.id.flContent, fragment).commitAllowingStateLoss();
            Log.d("Msg","Defaults Fetched : "+ErrMsg);
        }
	}
}
