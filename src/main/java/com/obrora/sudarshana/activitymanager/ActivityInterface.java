/*
 * Connects JavaScript in a WebView to native Android actions, so a page can request
 * server-generated PDFs, approve documents, open media files or send digital image links. Each
 * JavaScript entry point builds a request URL in a shared field (curl, url or Digiurl) and starts
 * one of three AsyncTasks. Each task fetches JSON through ServiceHandler on a background thread
 * and acts on the result on the UI thread. Entry points and tasks pass state only through instance
 * fields, so Actionname and the URL must be set before execute() and are read again after it, and
 * overlapping calls share these fields. A PDF opens through an intent on versions above Lollipop,
 * and on earlier versions downloadFile saves it to a DCIM subfolder first.
 */
package com.obrora.sudarshana.activitymanager;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityInterface{
    /**
     * Must be an AppCompatActivity whose application object is Globals: the constructor casts
     * getApplicationContext() to Globals, and Approve and downloadFile cast this context to
     * AppCompatActivity, so any other context type throws ClassCastException on those paths.
     */
    Context mContext;
    String curl;
    /**
     * DigitalLinkas is "PDF" or "Mail" and decides how GetDigitalLink reports its result. PdfName
     * is the file name CreatePDF gets back. errFlag is the last "err" value GetDigitalLink read,
     * and only "0" lets a PDF link open.
     */
    String DigitalLinkas,PdfName,errFlag;
    /**
     * Last "Msg" array parsed by GetDigitalLink; each run overwrites it.
     */
    JSONArray MM = null;
    JSONArray MMMsg = null;
    /**
     * Last "AMsg" array parsed by the Approve task.
     */
    JSONArray AMsg = null;
    /**
     * prgADialog is shared by all three tasks: each onPreExecute puts a new dialog here, and each
     * onPostExecute dismisses whichever dialog the field holds at that moment.
     */
    ProgressDialog prgADialog,AIPBar;
    /**
     * url is the approval request for the Approve task and is also reused as the PDF address to
     * open. Actionname is both the file name downloadFile saves under and the key Approve uses to
     * pick the page to return to. msg receives the "err" value from Approve, where "0" means go
     * on. ErrMsg is the text shown in toasts.
     */
    String url, Actionname,msg,DeviceID,ErrMsg,ADIurl,APOurl,APLurl,IsPDF,AProurl,AOAurl,Digiurl,PHPPage;
    String User;
    /**
     * Reads the device id, page name and user from Globals once, so later changes there do not
     * reach this instance. Each base URL ends in "&deviceid=<id>", so callers add more parameters
     * starting with "&". Example: PHPPage "x.php" and DeviceID "D1" give
     * ".../ActivityManager/x.php?flag=ApproveDI&deviceid=D1".
     */
    ActivityInterface(Context context){
        mContext = context;
        Globals globals = ((Globals)mContext.getApplicationContext());
        DeviceID = globals.getDeviceID();
        PHPPage = globals.getPHPPage();
        User = globals.getUserName();
        // Empty until an entry point sets it; CreatePDF logs it and downloadFile uses it as the
        // output file name.
        Actionname="";
        IsPDF="No";
        ADIurl = "https://activity-portal.example/ActivityManager/"+ PHPPage +"?flag=ApproveDI&deviceid=" + DeviceID;
        APOurl = "https://activity-portal.example/ActivityManager/"+ PHPPage +"?flag=ApprovePO&deviceid=" + DeviceID;
        APLurl = "https://activity-portal.example/ActivityManager/"+ PHPPage +"?flag=ApprovePL&deviceid=" + DeviceID;
        AProurl = "https://activity-portal.example/ActivityManager/"+ PHPPage +"?flag=ApprovePro&deviceid=" + DeviceID;
        AOAurl = "https://activity-portal.example/ActivityManager/"+ PHPPage +"?flag=ApproveOrder&deviceid=" + DeviceID;
    }
    /**
     * Shows a chooser with a PDF button and an email button. Each button sets DigitalLinkas before
     * anything else, because GetDigitalLink's onPostExecute branches on it. Each then builds
     * Digiurl for the collection page when Types is exactly "Collection", or for the trunk page
     * otherwise, and runs GetDigitalLink.
     */
    @JavascriptInterface
    public void ShowDigital(final String ID, final String Types){
        final AlertDialog.Builder alertbuilder = new AlertDialog.Builder(mContext);
        final AlertDialog alertDialog = new AlertDialog.Builder(mContext).create();
        alertDialog.setTitle("Send Digital Image Link via...");
        // The custom layout is set on the window after show(), because AlertDialog sets up its own
        // content the first time it is shown. The buttons are then looked up in that window.
        alertDialog.show();
        Window window = alertDialog.getWindow();
        window.setContentView(R.layout.digitalsamplevia);
        ImageButton  pdf = window.findViewById(R.id.pdf);
        ImageButton  email = window.findViewById(R.id.email);
        pdf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any Types value other than "Collection" goes to the trunk page, so an unknown
                // type is handled as a trunk.
                DigitalLinkas ="PDF";
                if(Types.equals("Collection"))
                    Digiurl = "https://activity-portal.example/ActivityManager/GenerateDigitalSamplesForCollection.php?Action="+DigitalLinkas+"&" + "deviceid=" + DeviceID+"&TrunkID="+ID;
                else
                    Digiurl = "https://activity-portal.example/ActivityManager/GenerateDigitalSamplesForTrunk.php?Action="+DigitalLinkas+"&" + "deviceid=" + DeviceID+"&TrunkID="+ID;
                new GetDigitalLink().execute();
                alertDialog.dismiss();
            }
        });
        email.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before the email dialog opens, so GetDigitalLink later shows the server's
                // message in a toast instead of opening a link.
                DigitalLinkas ="Mail";
                alertDialog.dismiss();
                final AlertDialog alertConfirmMailID = new AlertDialog.Builder(mContext).create();
                alertConfirmMailID.setTitle("Email ID");
                alertConfirmMailID.show();
                Window window = alertConfirmMailID.getWindow();
                window.setContentView(R.layout.digitalsamplesemail);
                // Let the e-mail field take focus and bring up the keyboard
                alertConfirmMailID.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                ImageButton  maildiscard = window.findViewById(R.id.maildiscard);
                ImageButton  mailsend = window.findViewById(R.id.mailsend);
                final EditText txtEmail = window.findViewById(R.id.txtEmail);
                mailsend.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Digiurl = "https://activity-portal.example/ActivityManager/GenerateDigitalSamplesFor"+(Types.equals("Collection") ? "Collection" : "Trunk")+".php?Action="+DigitalLinkas+"&" + "deviceid=" + DeviceID+"&TrunkID="+ID+"&email="+ Uri.encode(txtEmail.getText().toString());
                        new GetDigitalLink().execute();
                        alertConfirmMailID.dismiss();
                    }
                });
                maildiscard.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Discard only closes the dialog; no request is sent, and DigitalLinkas
                        // stays "Mail".
                        alertConfirmMailID.dismiss();
                    }
                });
            }
        });
    }

    /**
     * Requests an invoice PDF built from the five values and opens it. Actionname "Invoice.pdf"
     * becomes the saved file name when the download path is taken.
     */
    @JavascriptInterface
    public void Invoice(String CID,String FYR, String TID, String DT, String NO){
        Actionname = "Invoice.pdf";
        curl = "https://activity-portal.example/ActivityManager/CRtoPDF.php?action=Invoice";
        try {
            curl=curl+"&CID=" + URLEncoder.encode(CID, "UTF-8") +"&FYR=" + URLEncoder.encode(FYR, "UTF-8") +"&TID=" + URLEncoder.encode(TID, "UTF-8") +"&DT=" + URLEncoder.encode(DT, "UTF-8") +"&NO=" + URLEncoder.encode(NO, "UTF-8");
            // URLEncoder turns a space into "+" and a real plus into "%2B", so this replace
            // changes only spaces. For example, "A B+C" encodes to "A+B%2BC" and then becomes
            // "A%20B%2BC".
            curl = curl.replace("+", "%20");
            new CreatePDF().execute();
        } catch (Exception e) {
            Toast.makeText(mContext,"Wrong Entry (URL)...", Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Acts only when type is exactly "PDF", "Image", "Video" or "Audio"; any other value does
     * nothing. The values differ, so at most one of the separate ifs runs. Image, video and audio
     * use ACTION_VIEW with a wildcard MIME type, so any app that handles that kind of media can
     * respond.
     */
    @JavascriptInterface
    public void openFile(String type, final String url){
        Log.d("openFile",url);
        if(type.equals("PDF")) {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                Log.d("Msg", "<=Lollipop");
                // downloadFile does blocking network and file I/O, so it gets its own thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        downloadFile(url);
                    }
                }).start();

            } else {
                // On versions after Lollipop, the remote address is handed straight to a
                // PDF-capable app without being downloaded.
                Log.d("Msg", "3");
                Intent intent = new Intent();
                Log.d("Msg", "4");
                intent.setDataAndType(Uri.parse(url), "application/pdf");
                mContext.startActivity(intent);
            }
        }
        if(type.equals("Image")) {
            Log.d("Msg", "Image");
            // startActivity throws ActivityNotFoundException if no installed app accepts this
            // intent.
            Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
            intent.setDataAndType(Uri.parse(url), "image/*");
            mContext.startActivity(intent);
        }
        if(type.equals("Video")) {
            Log.d("Msg", "Video");
            Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
            intent.setDataAndType(Uri.parse(url), "video/*");
            mContext.startActivity(intent);
        }
        if(type.equals("Audio")) {
            Log.d("Msg", "Audio");
            Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
            intent.setDataAndType(Uri.parse(url), "audio/*");
            mContext.startActivity(intent);
        }


    }
    /**
     * Shows a two-button dialog. View builds a DI PDF request and runs CreatePDF. Approve asks for
     * confirmation, then runs the Approve task against ADIurl. Both buttons set Actionname to
     * "DIApproval", which makes CreatePDF fetch from the DIForApproval folder and makes the
     * Approve task return to the despatch approval page on success.
     */
    @JavascriptInterface
    public void ApproveDI(final String IsoDocNo, final String SalesType, final String SoIsoDocNo){
        final AlertDialog.Builder alertbuilder = new AlertDialog.Builder(mContext);
        final AlertDialog alertDialog = new AlertDialog.Builder(mContext).create();
        alertDialog.show();
        Window window = alertDialog.getWindow();
        window.setContentView(R.layout.didocviewandapprove);
        ImageButton  docview = window.findViewById(R.id.docview);
        ImageButton  approve = window.findViewById(R.id.approve);
        docview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                Actionname = "DIApproval";
                curl = "https://activity-portal.example/ActivityManager/CRtoPDF.php?action=DI&salestype="+SalesType;
                try {
                    curl=curl+"&isodocno=";
                    // For sales type "RSO" the PDF is built from SoIsoDocNo, and any other type
                    // uses IsoDocNo. The approval itself always sends IsoDocNo.
                    if(SalesType.equals("RSO"))
                        curl = curl+ URLEncoder.encode(SoIsoDocNo, "UTF-8");
                    else
                        curl = curl+ URLEncoder.encode(IsoDocNo, "UTF-8");
                    curl = curl.replace("+", "%20");
                    new CreatePDF().execute();
                } catch (Exception e) {
                    Toast.makeText(v.getContext(),"Wrong Entry (URL)...", Toast.LENGTH_SHORT).show();
                }
                }
        });
        approve.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                Actionname = "DIApproval";
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle("Despatch Approval");
                builder.setIcon(R.mipmap.ic_launcher);
                builder.setMessage("Sure to Approve?");
                builder.setPositiveButton("Yes",
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                        try {
                            // If encoding throws, for example on a null IsoDocNo or User, the
                            // catch does nothing: the Approve task does not start and no message
                            // appears.
                            url = ADIurl + "&isodocno=" +  URLEncoder.encode(IsoDocNo, "UTF-8") + "&user=" +  URLEncoder.encode(User, "UTF-8");
                            new Approve().execute();
                        } catch (Exception e) {
                     }
                            }
                        });
                builder.setNegativeButton("No",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                builder.create().show();
            }
        });

    }
    /**
     * Handles four action strings; any other value shows nothing. Each shows a confirmation whose
     * Yes builds url from the matching base and runs the Approve task. Actionname is set to action
     * so the task knows which list to return to. Product is sent as "prod" for packing lists and
     * proformas but as "style" for production orders, and Grade is sent only for proformas, as
     * "sno".
     */
    @JavascriptInterface
    public void Approve(final String action, final String IsoDocNo, final String Product, final String Grade){
        if(action.equals("PLApproval")) {
            Actionname = action;
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle("Packing List Approval");
            builder.setIcon(R.mipmap.ic_launcher);
            builder.setMessage("Sure to Approve this Packing List?");
            builder.setPositiveButton("Yes",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                url = APLurl + "&isodocno=" + URLEncoder.encode(IsoDocNo, "UTF-8") + "&prod=" +  URLEncoder.encode(Product, "UTF-8")  + "&user=" +  URLEncoder.encode(User, "UTF-8");
                                new Approve().execute();
                            } catch (Exception e) {
                            }
                        }
                    });
            builder.setNegativeButton("No",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            builder.create().show();
        }
        // "PLApproval" is tested in its own if, and the last two tests chain from this one with
        // else if; the strings all differ, so at most one dialog opens per call.
        if(action.equals("ProApproval")){
            Actionname = action;
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle("Proforma Approval");
            builder.setIcon(R.mipmap.ic_launcher);
            builder.setMessage("Sure to Approve this Proforma?");
            builder.setPositiveButton("Yes",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                url = AProurl + "&isodocno=" + URLEncoder.encode(IsoDocNo, "UTF-8") + "&prod=" +  URLEncoder.encode(Product, "UTF-8") + "&sno=" +  URLEncoder.encode(Grade, "UTF-8")  + "&user=" +  URLEncoder.encode(User, "UTF-8");
                                new Approve().execute();
                            } catch (Exception e) {
                            }
                        }
                    });
            builder.setNegativeButton("No",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            builder.create().show();
        }
        else if(action.equals("POApproval")) {
            Actionname = action;
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle("PO Approval");
            builder.setIcon(R.mipmap.ic_launcher);
            builder.setMessage("Sure to Approve this Production Order?");
            builder.setPositiveButton("Yes",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Log.d("before","Approve");
                            try {
                                url = APOurl + "&isodocno=" +  URLEncoder.encode(IsoDocNo, "UTF-8")+ "&style=" +  URLEncoder.encode(Product, "UTF-8")  + "&user=" +  URLEncoder.encode(User, "UTF-8");
                                // Turns the form-encoded "+" for spaces into "%20", as in Invoice.
                                url = url.replace("+", "%20");
                            } catch (Exception e) {
                                Toast.makeText(mContext,"Wrong Entry (URL)...", Toast.LENGTH_SHORT).show();
                            }
                            Log.d("after",url);
                            new Approve().execute();
                        }
                    });
            builder.setNegativeButton("No",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            builder.create().show();
        }
        else if(action.equals("OrderApproval")) {
            Actionname = action;
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle("Order Approval");
            builder.setIcon(R.mipmap.ic_launcher);
            builder.setMessage("Sure to Approve this Order Amendment?");
            builder.setPositiveButton("Yes",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Log.d("before","Approve");
                            try {
                                url = AOAurl + "&isodocno=" +  URLEncoder.encode(IsoDocNo, "UTF-8") + "&user=" +  URLEncoder.encode(User, "UTF-8");
                                url = url.replace("+", "%20");
                            } catch (Exception e) {
                                Toast.makeText(mContext,"Wrong Entry (URL)...", Toast.LENGTH_SHORT).show();
                            }
                            Log.d("after",url);
                            new Approve().execute();
                        }
                    });
            builder.setNegativeButton("No",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            builder.create().show();
        }
    }
    @JavascriptInterface
    public void getInfo(final String action, final String isodocno){
        // "StockSales" saves as "SO.pdf" and "OrderBooking" as "PO.pdf". Any other action leaves
        // Actionname as the previous call set it, and downloadFile then uses that earlier name.
        if(action.equals("StockSales")) {
            Actionname = "SO.pdf";
        }
        else if(action.equals("OrderBooking")) {
            Actionname = "PO.pdf";
        }
        // action goes into the query as given; only isodocno is encoded.
        curl = "https://activity-portal.example/ActivityManager/CRtoPDF.php?action="+action;
        try {
            curl=curl+"&isodocno=" + URLEncoder.encode(isodocno, "UTF-8");
            curl = curl.replace("+", "%20");
            new CreatePDF().execute();
        } catch (Exception e) {
            Toast.makeText(mContext,"Wrong Entry (URL)...", Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Calls Digiurl and reads the "Msg" array; if it has several entries, the last one's "err" and
     * "msg" win. In PDF mode, an err of "0" means msg is the link to open; otherwise msg is shown
     * in a toast.
     */
    public class GetDigitalLink extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d("Link URL  : ",Digiurl);
            // Reset so that an empty Msg array shows "Clear" and not text left by an earlier task.
            ErrMsg = "Clear";
            prgADialog = new ProgressDialog(mContext);
            // Set Cancelable as False
            prgADialog.setCancelable(false);
            prgADialog.setMessage("Processing... ");
            prgADialog.show();
        }
        @Override
        protected Void doInBackground(Void... arg0) {
            // Cleared before each request, so a failed call cannot reuse an earlier "0" and open
            // an old link.
            errFlag = null;
            try {
                // A null response string is reported as a connection problem. Malformed JSON or a
                // missing key gives "Error 1:", and any other exception gives "Error 2:".
                ServiceHandler sh = new ServiceHandler();
                // Making the request and parsing the Json response
                String jsonStr = sh.makeServiceCall(Digiurl, ServiceHandler.GET);
                // Check whether the Jsonstr is null or not
                if (jsonStr != null) {
                    try {
                        Log.d("test","1");
                        JSONObject jsonObj = new JSONObject(jsonStr);
                        Log.d("test","2");
                        MM = jsonObj.getJSONArray("Msg");
                        Log.d("test","3");
                        for (int i = 0; i < MM.length(); i++) {
                            JSONObject c = MM.getJSONObject(i);
                            Log.d("test","4");
                            errFlag = c.getString("err");
                            ErrMsg = c.getString("msg");
                            Log.d("test","5");
                        }
                    } catch (JSONException e) { ErrMsg = "Error 1: " + e.getMessage();
                    }
                } else {
                    ErrMsg = "Check Internet Connection";
                }
            }catch(Exception e){
                ErrMsg = "Error 2: " + e.getMessage();
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread, so toasts and startActivity can be used directly here.
            prgADialog.dismiss();
            Log.d("test","Post Execute");
            super.onPostExecute(result);
            Log.d("test",DigitalLinkas);
            // DigitalLinkas is a shared field that ShowDigital sets on each click, so a second
            // click made before this point changes which branch runs.
            if(DigitalLinkas.equals("Mail"))
            {
                Toast.makeText(mContext.getApplicationContext(),ErrMsg,Toast.LENGTH_SHORT).show();
            }
            else if(DigitalLinkas.equals("PDF"))
            {
                // Putting the literal first keeps a null errFlag from throwing; null simply falls
                // to the toast.
                if("0".equals(errFlag))
                {
                    // The link is stored in the shared url field. The download thread reads the
                    // field when it runs, not a copy taken here.
                    url = ErrMsg;

                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                        Log.d("test","11");
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Log.d("test","22");
                                downloadFile(url);
                            }
                        }).start();

                    } else {
                        Log.d("test","33");
                        Intent intent = new Intent();
                        intent.setDataAndType(Uri.parse(url), "application/pdf");
                        mContext.startActivity(intent);
                    }
                }
                else
                {
                    Toast.makeText(mContext.getApplicationContext(),ErrMsg,Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
    /**
     * Sends a GET to url and reads the "AMsg" array, where the last entry wins. It always shows
     * ErrMsg in a toast. When the err value is "0", it replaces the fragment in R.id.flContent
     * with a WebViewFragment for the list page that matches Actionname.
     */
    private class Approve extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d("Approve URL ", url);
            // Showing progress dialog
            prgADialog = new ProgressDialog(mContext);
            // Set Cancelable as False
            prgADialog.setCancelable(false);
            prgADialog.setMessage("Loading... ");
            prgADialog.show();
        }
        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                ServiceHandler sh = new ServiceHandler();
                // Making the request and parsing the Json response
                Log.d("Test","aa");
                String jsonStr = sh.makeServiceCall(url, ServiceHandler.GET);
                Log.d("Test","bb");
                // Check whether the Jsonstr is null or not
                if (jsonStr != null) {
                    try {
                        JSONObject jsonObj = new JSONObject(jsonStr);
                        // ErrMsg and msg are not reset by this task, so an empty AMsg array leaves
                        // both holding values from an earlier task.
                        AMsg = jsonObj.getJSONArray("AMsg");
                        for (int i = 0; i < AMsg.length(); i++) {
                            JSONObject c = AMsg.getJSONObject(i);
                            ErrMsg = c.getString("msg");
                            // Note the crossing: the server's "msg" goes into ErrMsg and its "err"
                            // goes into the field named msg.
                            msg = c.getString("err");
                        }
                    } catch (JSONException e) { ErrMsg = "Error 1: " + e.getMessage();
                    }
                } else {
                    ErrMsg = "Check Internet Connection";
                }
            }catch(Exception e){
                ErrMsg = "Error 2: " + e.getMessage();
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            prgADialog.dismiss();
            Toast.makeText(mContext,ErrMsg, Toast.LENGTH_LONG).show();
            Log.d("Msg : ",ErrMsg);
            // Navigation happens only when err is "0" and Actionname matches one of the five
            // approval names; otherwise only the toast appears.
            if("0".equals(msg)){
                if(Actionname.equals("DIApproval")) {
                    Bundle bundle = new Bundle();
                    // The page address is passed to the fragment under the "URL" key. replace()
                    // removes whatever fragment was in flContent, and commit() schedules the
                    // change; it throws IllegalStateException if the activity has already saved
                    // its state.
                    bundle.putString("URL","https://activity-portal.example/ActivityManager/DespatchApproval5.php?deviceid=");
                    AppCompatActivity activity = (AppCompatActivity) mContext;
                    Fragment myFragment = new WebViewFragment();
                    myFragment.setArguments(bundle);
                    activity.getSupportFragmentManager().beginTransaction().replace(R.id.flContent, myFragment).commit();
                    // getSupportActionBar() returns null when the activity has no action bar, so
                    // these calls need one to be present.
                    activity.getSupportActionBar().setTitle("Despatch Approval");
                    activity.getSupportActionBar().setDisplayShowHomeEnabled(true);
                    activity.getSupportActionBar().setIcon(R.drawable.ic_approve);
                }
                else if(Actionname.equals("POApproval")){
                    Bundle bundle = new Bundle();
                    bundle.putString("URL","https://activity-portal.example/ActivityManager/POApproval.php?deviceid=");
                    AppCompatActivity activity = (AppCompatActivity) mContext;
                    Fragment myFragment = new WebViewFragment();
                    myFragment.setArguments(bundle);
                    activity.getSupportFragmentManager().beginTransaction().replace(R.id.flContent, myFragment).commit();
                    activity.getSupportActionBar().setTitle("PO Approval");
                    activity.getSupportActionBar().setDisplayShowHomeEnabled(true);
                    activity.getSupportActionBar().setIcon(R.drawable.ic_approve);
                }
                else if(Actionname.equals("PLApproval")){
                    Bundle bundle = new Bundle();
                    bundle.putString("URL","https://activity-portal.example/ActivityManager/PLApproval.php?deviceid=");
                    AppCompatActivity activity = (AppCompatActivity) mContext;
                    Fragment myFragment = new WebViewFragment();
                    myFragment.setArguments(bundle);
                    activity.getSupportFragmentManager().beginTransaction().replace(R.id.flContent, myFragment).commit();
                    activity.getSupportActionBar().setTitle("Packing List Approval");
                    activity.getSupportActionBar().setDisplayShowHomeEnabled(true);
                    activity.getSupportActionBar().setIcon(R.drawable.ic_approve);
                }
                else if(Actionname.equals("ProApproval")){
                    Bundle bundle = new Bundle();
                    bundle.putString("URL","https://activity-portal.example/ActivityManager/ProApproval.php?deviceid=");
                    AppCompatActivity activity = (AppCompatActivity) mContext;
                    Fragment myFragment = new WebViewFragment();
                    myFragment.setArguments(bundle);
                    activity.getSupportFragmentManager().beginTransaction().replace(R.id.flContent, myFragment).commit();
                    activity.getSupportActionBar().setTitle("Proforma Approval");
                    activity.getSupportActionBar().setDisplayShowHomeEnabled(true);
                    activity.getSupportActionBar().setIcon(R.drawable.ic_approve);
                }
                else if(Actionname.equals("OrderApproval")){
                    Bundle bundle = new Bundle();
                    bundle.putString("URL","https://activity-portal.example/ActivityManager/OrderAmendmentApproval.php?deviceid=");
                    AppCompatActivity activity = (AppCompatActivity) mContext;
                    Fragment myFragment = new WebViewFragment();
                    myFragment.setArguments(bundle);
                    activity.getSupportFragmentManager().beginTransaction().replace(R.id.flContent, myFragment).commit();
                    activity.getSupportActionBar().setTitle("Order Amendment Approval");
                    activity.getSupportActionBar().setDisplayShowHomeEnabled(true);
                    activity.getSupportActionBar().setIcon(R.drawable.ic_approve);
                }
            }
        }
    }
    /**
     * Sends a GET to curl, expects a JSON object whose "PDF" string names a generated file, then
     * opens that file from the report folder. For example, {"PDF":"a.pdf"} leads to
     * ".../report/a.pdf".
     */
    private class CreatePDF extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d("URL ", curl);
            // Reset before each run so that onPostExecute can treat an empty name as failure.
            PdfName ="";
            // Showing progress dialog
            prgADialog = new ProgressDialog(mContext);
            // Set Cancelable as False
            prgADialog.setCancelable(false);
            prgADialog.setMessage("Loading... ");
            prgADialog.show();
        }
        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                ServiceHandler sh = new ServiceHandler();
                // Making the request and parsing the Json response
                String jsonStr = sh.makeServiceCall(curl, ServiceHandler.GET);
                // Check whether the Jsonstr is null or not
                if (jsonStr != null) {
                    try {
                        JSONObject jsonObj = new JSONObject(jsonStr);
                        PdfName = jsonObj.getString("PDF");
                        ErrMsg = PdfName;
                    } catch (JSONException e) { ErrMsg = "Error 1: " + e.getMessage();
                    }
                } else {
                    ErrMsg = "Check Internet Connection";
                }
            }catch(Exception e){
                ErrMsg = "Error 2: " + e.getMessage();
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            prgADialog.dismiss();
            Log.d("Msg","1");
            Log.d("Actionname : ",Actionname);
            // An empty name means the request, the parse or the key failed. The error text is
            // shown and nothing opens.
            if(PdfName.equals("")) {
                Toast.makeText(mContext,ErrMsg, Toast.LENGTH_SHORT).show();
                return;
            }
            // DI PDFs are stored in a separate DIForApproval subfolder; every other action reads
            // from report/ itself.
            if(Actionname.equals("DIApproval")) {
                url = "https://activity-portal.example/ActivityManager/report/DIForApproval/" + PdfName;
            }
            else
            {
                url = "https://activity-portal.example/ActivityManager/report/" + PdfName;
            }

            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                Log.d("Msg","<=Lollipop");
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        downloadFile(url);
                    }
                }).start();

            } else {
                Log.d("URL PDF",url);
                Log.d("Msg","3");
                Intent intent = new Intent();
                Log.d("Msg","4");
                intent.setDataAndType(Uri.parse(url), "application/pdf");
                mContext.startActivity(intent);
            }
        }
    }


    private void OpenPDF(File file){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri U = Uri.fromFile(file);
        intent.setDataAndType(U,"application/pdf");
        mContext.startActivity(intent);
    }
    /**
     * Fetches the address on the calling thread, so it must not run on the main thread. It writes
     * the body to DCIM/ActivityManager/<Actionname> on external storage, then opens the file.
     * Errors are reported through runOnUiThread, because a toast needs a thread with a Looper and
     * this worker thread has none.
     */
    private void downloadFile(String fileURL) {
        try {
            URL u = new URL(fileURL);
            HttpURLConnection c = (HttpURLConnection) u.openConnection();
            c.setRequestMethod("GET");
            c.connect();
            Log.d("downloadFile","1");
            // mkdirs also creates any missing parent folders of the ActivityManager folder.
            File downloadDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM +"/ActivityManager/"),"");
            if (!downloadDir.exists()) {
                downloadDir.mkdirs();
            }
            // The name is Actionname at the moment this line runs, for example "Invoice.pdf". An
            // existing file with that name is truncated and overwritten by FileOutputStream.
            final File outputFile = new File(downloadDir, Actionname);
            try {
                // createNewFile returns false for an existing file and does not throw in that
                // case. Its errors are only logged, since FileOutputStream below either creates
                // the file or throws.
                outputFile.createNewFile();
            } catch (Exception e) {
                Log.e("Constraints", "Failed to open ", e);
            }

            // try-with-resources closes both streams even if the copy fails, and finally
            // disconnects; any exception then reaches the outer catches.
            try (FileOutputStream fos = new FileOutputStream(outputFile);
                 InputStream is = c.getInputStream()) {
                // A buffer of 1024 squared, or 1,048,576 bytes. read returns -1 at the end of the
                // stream, which stops the loop.
                byte[] buffer = new byte[(int)Math.pow(1024,2)] ;
                int len1 = 0;
                Log.d("downloadFile","5");
                while ((len1 = is.read(buffer)) > 0) {
                    fos.write(buffer, 0, len1);
                }
            } finally {
                c.disconnect();
            }
            Log.d("downloadFile",outputFile.toString());
            // Called only after the copy has finished and both streams are closed, so the viewer
            // gets the complete file.
            OpenPDF(outputFile);


        } catch (MalformedURLException e) {
            ((AppCompatActivity) mContext).runOnUiThread(new Runnable() {
                // MalformedURLException is a subclass of IOException and must be caught before it;
                // both catches show the same message.
                @Override
                public void run() {
                    Toast.makeText(mContext,"Some error occured.", Toast.LENGTH_SHORT).show();
                }
            });
        } catch (IOException e) {
            ((AppCompatActivity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mContext,"Some error occured.", Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception e) {
            ((AppCompatActivity) mContext).runOnUiThread(new Runnable() {
                // Reached for failures that are not IOExceptions, such as a SecurityException from
                // storage access.
                @Override
                public void run() {
                    Toast.makeText(mContext,"Failed to download PDF. Please check your internet connection.", Toast.LENGTH_SHORT).show();
                }
            });

        }
    }


}
