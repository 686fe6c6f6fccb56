/*
 * Shows a server-generated home page in a WebView and keeps links that stay on the same https host
 * inside it. The page address is built from the device ID and commodity held by the
 * application-wide Globals object. tel: links go to the dialer and any other link goes to the
 * system. When the purpose list in Globals is still empty, the GetDefaults task fetches a JSON
 * document of lookup lists and settings and stores them in Globals. One progress dialog is shown
 * while the page loads, hidden by both the page load and the defaults task, and dismissed when the
 * fragment is destroyed.
 */
package com.obrora.sudarshana.activitymanager;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Home extends Fragment {

    WebView wvhome;

    /**
     * baseurl is used to build the page address and, through isHomeHost, to decide which links
     * stay in the WebView; surl is only set in GetDefaults.onPreExecute.
     */
    private String baseurl, durl, surl;
    /**
     * ErrMsg is written by GetDefaults and read in its onPostExecute; null there means the fetch
     * succeeded.
     */
    String url, ErrMsg;

    private String Commodity, gCommodity, PHPPage, PHPHomePage;

    /**
     * The dialog is created in onCreateView and shared with the WebViewClient callback and
     * GetDefaults, which hide it.
     */
    ProgressDialog prgHDialog;
    String DeviceID, User;
    NavigationView navigationView;

    //Arrays to hold values
    private ArrayList<String> arrMode = new ArrayList<>(), arrPurpose = new ArrayList<>(), arrPurposeCode = new ArrayList<>(),
            arrSampleType = new ArrayList<>(), arrStyle = new ArrayList<>(), arrPID = new ArrayList<>(),
            arrParty = new ArrayList<>(), arrCity = new ArrayList<>();

    /**
     * The GetDefaults parser fills these, and each holds the last array parsed for its section;
     * PMsg is reused for the Channel, Status and Purpose sections in turn.
     */
    JSONArray PMsg = null;
    JSONArray EMsg = null;
    JSONArray ePMsg = null;
    JSONArray tPMsg = null;
    JSONArray STMsg = null;
    JSONArray SMsg = null;
    JSONArray CMsg = null;
    JSONArray MMsg = null;


    @Override
    public void onDestroy() {
        Log.d("Destroy ", "Home");
        // dismiss, not hide, so the dialog window is released together with the fragment.
        prgHDialog.dismiss();

        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_home, container, false);
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Set title bar
        ((AppCompatActivity) getActivity())
                .getSupportActionBar().setTitle("  Home");

        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setIcon(R.drawable.ic_home);
        // The cast works only when the app's Application class is Globals, because
        // getApplicationContext returns that object.
        final Globals g = (Globals) getActivity().getApplicationContext();

        DeviceID = g.getDeviceID();
        User = g.getUserName();


        // Of these lists, only arrPurpose is read again in this class, to decide whether defaults
        // must be fetched.
        arrParty = g.getarrParty();
        arrMode = g.getarrMode();
        arrPurpose = g.getarrPurpose();
        arrSampleType = g.getarrSampleType();
        arrStyle = g.getarrStyle();
        arrPID = g.getarrPID();
        arrCity = g.getarrCity();

        PHPPage = g.getPHPPage();
        PHPHomePage = g.getPHPHomePage();

        Commodity = g.getCommodity();
        gCommodity = g.getgCommodity();
        // With PHPPage "p.php", durl becomes ".../ActivityManager/p.php?flag=getDefaults". The
        // commodity is appended as is to url here, while GetDefaults passes it through Uri.encode.
        durl = "https://activity-host.example/ActivityManager/" + PHPPage + "?flag=getDefaults";
        baseurl = "https://activity-host.example/ActivityManager/" + PHPHomePage + "?deviceid=";
        url = baseurl + DeviceID + "&comm=" + Commodity;

        Log.d("url : ", url);


        wvhome = (WebView) rootView.findViewById(R.id.wv);
        wvhome.getSettings().setJavaScriptEnabled(true);
        wvhome.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        // When the view is rebuilt for the same fragment instance, the old dialog is dismissed
        // before a new one takes its place.
        if (prgHDialog != null)
            prgHDialog.dismiss();
        prgHDialog = new ProgressDialog(getActivity());
        prgHDialog.setCancelable(false);
        prgHDialog.setMessage("Loading... ");
        prgHDialog.show();

        wvhome.loadUrl(url);

        wvhome.setWebViewClient(new WebViewClient() {
            // Returning true tells the WebView the app handled the link, so it does not navigate;
            // false lets it load the link itself.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Phone links open the dialer
                if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri
                            .parse(url));
                    startActivity(intent);
                    return true;

                } else if (isHomeHost(Uri.parse(url))) {
                    // https links on the same host as baseurl load inside the WebView.
                    return false;
                } else {
                    // Other links are handed to whatever app can view them. If none exists, the
                    // failure is only logged and the WebView still stays on its page, because true
                    // is returned.
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (ActivityNotFoundException e) {
                        Log.d("Msg ", "No handler for " + url);
                    }
                    return true;
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Whichever finishes first, the page load or the defaults task, hides the dialog;
                // the other call then has no visible effect.
                prgHDialog.hide();
            }


        });

        // Scripts in the loaded page can call the HomeInterface object under the name HomeHandler.
        wvhome.addJavascriptInterface(new HomeInterface(getActivity()), "HomeHandler");

        // Remote debugging of web content is turned on only for debuggable builds, and only on API
        // 19 and up, where the method exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
            WebView.setWebContentsDebuggingEnabled(true);


        // Comparing the size as text with "0" is the same as checking for an empty list. Defaults
        // are fetched only while Globals holds no purposes, so later views reuse what an earlier
        // fetch stored.
        if (String.valueOf(arrPurpose.size()).equals("0")) {

            Log.d("Msg :", "Get defaults");

            GetDefaults o = new GetDefaults();
            o.execute();

        }

        return rootView;
    }

    private boolean isHomeHost(Uri target) {
        String homeHost = Uri.parse(baseurl).getHost();
        return "https".equalsIgnoreCase(target.getScheme())
                && homeHost != null && homeHost.equalsIgnoreCase(target.getHost());
    }

    /**
     * onPreExecute builds the request URL on the UI thread, doInBackground fetches and parses it
     * on a worker thread, and onPostExecute reports any error back on the UI thread.
     */
    private class GetDefaults extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            // Spaces in the page name become %20, so "my page.php" becomes "my%20page.php".
            // Running it again on an already encoded durl changes nothing.
            durl = durl.replace(" ", "%20");
            // Uri.encode escapes the commodity, so "A B" is sent as "A%20B".
            surl = durl + "&comm=" + Uri.encode(Commodity);
            // Clearing the message keeps an error from an earlier run from being shown again.
            ErrMsg = null;
            Log.d("Defaults : Home :", surl);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // If the fragment is already detached, there is no context to reach Globals. ErrMsg
            // stays null, so no toast appears.
            if (getActivity() == null)
                return null;
            // Creating service handler class instance
            Globals g = (Globals) getActivity().getApplicationContext();
            ServiceHandler sh = new ServiceHandler();
            try {
                // Making a request to url and getting response
                String jsonStr = sh.makeServiceCall(surl, ServiceHandler.GET);

                // A null response is reported as a connectivity problem rather than a parse error.
                if (jsonStr != null) {
                    try {
                        // The response must look like {"Array":{...}}. A missing key or wrong type
                        // throws JSONException and stops the parsing, but any entries already
                        // added to Globals by earlier sections stay there.
                        JSONObject jsonObj = new JSONObject(jsonStr);
                        // Getting the "Array" node
                        jsonObj = jsonObj.getJSONObject("Array");

                        Log.d("Msg ", "Step1");

                        // Set Mode
                        MMsg = jsonObj.getJSONArray("Mode");
                        for (int i = 0; i < MMsg.length(); i++) {
                            JSONObject c = MMsg.getJSONObject(i);
                            String s = c.getString("m");
                            g.addarrMode(s);
                            Log.d("Mode : ", s);
                        }

                        // Set Event
                        EMsg = jsonObj.getJSONArray("Event");
                        for (int i = 0; i < EMsg.length(); i++) {
                            JSONObject c = EMsg.getJSONObject(i);
                            String s = c.getString("e");

                            g.addarrEvent(s);
                            Log.d("Event : ", s);
                        }


                        // Set Channel
                        PMsg = jsonObj.getJSONArray("Channel");
                        // Each channel name and its cid are added in the same step, so the name
                        // and code lists line up by index. The purpose, ePurpose, tPurpose, style
                        // and party sections follow the same pairing.
                        for (int i = 0; i < PMsg.length(); i++) {
                            JSONObject c = PMsg.getJSONObject(i);
                            String s = c.getString("c");
                            String scode = c.getString("cid");

                            g.addarrChannel(s);
                            g.addarrChannelCode(scode);
                            Log.d("channel : ", s);
                        }

                        // Set Status
                        PMsg = jsonObj.getJSONArray("Status");
                        for (int i = 0; i < PMsg.length(); i++) {
                            JSONObject c = PMsg.getJSONObject(i);
                            String s = c.getString("s");
                            g.addarrStatus(s);
                            Log.d("status : ", s);
                        }

                        // Set Purpose

                        PMsg = jsonObj.getJSONArray("Purpose");
                        for (int i = 0; i < PMsg.length(); i++) {
                            JSONObject c = PMsg.getJSONObject(i);
                            String s = c.getString("p");
                            String scode = c.getString("pid");

                            g.addarrPurpose(s);
                            g.addarrPurposeCode(scode);
                            Log.d("purpose : ", s);
                        }

                        // Set ePurpose

                        ePMsg = jsonObj.getJSONArray("ePurpose");
                        for (int i = 0; i < ePMsg.length(); i++) {
                            JSONObject c = ePMsg.getJSONObject(i);
                            String s = c.getString("ep");
                            String scode = c.getString("epid");

                            g.addarrePurpose(s);
                            g.addarrePurposeCode(scode);
                            Log.d("epurpose : ", s);
                        }

                        // Set tPurpose
                        tPMsg = jsonObj.getJSONArray("tPurpose");
                        for (int i = 0; i < tPMsg.length(); i++) {
                            JSONObject c = tPMsg.getJSONObject(i);
                            String s = c.getString("t");
                            String scode = c.getString("tid");

                            g.addarrtPurpose(s);
                            g.addarrtPurposeCode(scode);
                            Log.d("tpurpose : ", s);
                        }

                        // Set Sample TYpe

                        STMsg = jsonObj.getJSONArray("Sample");

                        for (int i = 0; i < STMsg.length(); i++) {

                            JSONObject c = STMsg.getJSONObject(i);
                            String s = c.getString("stype");

                            g.addarrSampleType(s);
                        }

                        //style & styleID arrPID, arrStyle
                        SMsg = jsonObj.getJSONArray("Style");

                        for (int i = 0; i < SMsg.length(); i++) {

                            JSONObject c = SMsg.getJSONObject(i);
                            String s = c.getString("s");
                            String sid = c.getString("p");
                            g.addarrStyle(s);
                            g.addarrPID(sid);
                        }


                        // Set Customers
                        CMsg = jsonObj.getJSONArray("Party");
                        // For each party entry, "p" goes to the party list and "c" to the city
                        // list at the same index.
                        for (int i = 0; i < CMsg.length(); i++) {
                            JSONObject c = CMsg.getJSONObject(i);
                            String s = c.getString("p");
                            String sCPCode = c.getString("c");
                            g.addarrParty(s);
                            g.addarrCity(sCPCode);
                        }

                        // These settings are passed on as strings. MaxStyleEntry must be an
                        // integer, or parseInt throws NumberFormatException, which the outer catch
                        // handles.
                        g.setBlockCharacters(jsonObj.getString("Block"));
                        g.setDispMyDespatches(jsonObj.getString("D"));
                        g.setDispOutStanding(jsonObj.getString("OS"));
                        g.setDispPendingOrders(jsonObj.getString("PO"));
                        g.setMaxStyleEntries(Integer.parseInt(jsonObj.getString("MaxStyleEntry")));

                    } catch (JSONException e) {
                        ErrMsg = "Error : " + e.getMessage();
                    }
                } else {
                    ErrMsg = "Check Internet Connection";
                }
            } catch (Exception ex) {
                // This catch handles failures in the service call and the number parse, which the
                // inner JSONException handler does not.
                ErrMsg = "Error : " + ex.getMessage();
            }


            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            prgHDialog.hide();
            // A toast needs a live activity, so none is shown once the fragment has been detached.
            if (ErrMsg != null && getActivity() != null)
                Toast.makeText(getActivity(), ErrMsg, Toast.LENGTH_SHORT).show();
            // On success this logs "Defaults Fetched : null".
            Log.d("Msg", "Defaults Fetched : " + ErrMsg);
        }

    }

}
