/*
 * Shows a list of certificates fetched as JSON from a web service, and lets the user open one PDF
 * or download several and share them. GetCertificates loads rows in the background and adds them
 * to the list adapter on the UI thread. Taps toggle a row's checkbox and a counter, a long tap
 * offers to open one PDF, and the share button gathers the active rows' URLs into the url array.
 * DownloadFileAsync saves each URL under DCIM/ActivityManager, collects shareable URIs in the
 * shared files list and then opens a share chooser, after storage permissions are confirmed or
 * granted.
 */
package com.obrora.sudarshana.activitymanager;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Certificates extends Fragment {
    /**
     * Error text from the last certificate load; reset to empty before each load and shown as a
     * toast when non-empty.
     */
    String err;
    private ListView lstcertificates;
    ProgressDialog cProgBar;
    private CertAdapter mAdapter;
    String mcert,mvalid,mpdfurl,mpdfname;
    JSONArray CertMsg = null;
    /**
     * Backing list handed to the adapter; rows reach it through mAdapter.add, not by filling this
     * list directly.
     */
    ArrayList<CertList> CertificateList = null;
    /**
     * Rows parsed on the background thread; stays null if the request fails before parsing starts.
     */
    ArrayList<CertList> CList;
    String baseurl, Commodity, DeviceID,PHPPage;
    FloatingActionButton fabCShare;
    /**
     * URIs of the PDFs downloaded for sharing; cleared before each share run and filled by
     * DownloadFileAsync.
     */
    ArrayList<Uri> files= new ArrayList<Uri>();
    /**
     * Download URLs chosen by the last share tap; stays null until then, so the permission
     * callback can tell whether a download is waiting.
     */
    String[] url;

    /**
     * Count of rows whose checkbox was toggled on by a tap; sizes the url array on share.
     */
    Integer cntChecked;
    /**
     * Request code that ties the permission request in checkPermissions to the branch in
     * onRequestPermissionsResult.
     */
    public static final int MULTIPLE_PERMISSIONS = 13;
    String[]cpermissions= new String[]{
            WRITE_EXTERNAL_STORAGE,
            READ_EXTERNAL_STORAGE};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy(){
        // Dismisses the progress dialog so it is not left attached to a window that is going away.
        cProgBar.dismiss();
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.certificates, container, false);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(" Certificates");
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setIcon(R.drawable.ic_certificate);
        cProgBar = new ProgressDialog(getActivity());
        cProgBar.setCancelable(false);

        // Device ID, PHP page and commodity come from the application object and feed the request
        // URL below.
        Globals gv = (Globals) getActivity().getApplicationContext();
        DeviceID = gv.getDeviceID();
        PHPPage= gv.getPHPPage();
        Commodity = gv.getCommodity();

        lstcertificates = (ListView) v.findViewById(R.id.lstcertificates);

        CertificateList = new ArrayList<CertList>();
        mAdapter = new CertAdapter(getActivity(), R.layout.certificate_item, CertificateList);
        // Starts at zero because no row is checked when the list is first built.
        cntChecked=0;
        lstcertificates.setAdapter(mAdapter);
        // Query asks the page for flag=getCertificates with the commodity and device ID as
        // parameters.
        baseurl = "https://certs-host.example/ActivityManager/"+this.PHPPage+"?"    + "flag=getCertificates"
                + "&" + "comm=" + Commodity + "&" + "deviceid=" + DeviceID;
        // Asks for storage permissions up front so they are usually granted by the time the user
        // shares.
        checkPermissions();
        new GetCertificates().execute();

        lstcertificates.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                CertList row = mAdapter.getItem(position);
                // Rows with no PDF name cannot be downloaded, so they are neither checked nor
                // counted.
                if (row.getPDFname().isEmpty()){
                    return;
                }
                CheckBox chkCert=(CheckBox)view.findViewById(R.id.chkCert);
                // Flips the checkbox in the tapped row's view and keeps cntChecked in step, for
                // example two checked rows give 2.
                if (chkCert.isChecked()){
                    chkCert.setChecked(false);
                    cntChecked=cntChecked-1;
                }else{
                    chkCert.setChecked(true);
                    cntChecked=cntChecked+1;
                }
            }
        });

        lstcertificates.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                AlertDialog.Builder mBuilder = new AlertDialog.Builder(getActivity());
                mBuilder.setTitle(getActivity().getTitle());
                mBuilder.setIcon(R.mipmap.ic_launcher);
                mBuilder.setMessage("Wish to View Document?");
                mBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Looks the row up again inside the click handler because only the
                                // position is captured.
                                final CertList row = mAdapter.getItem(position);
                                final String surl=row.geturl() + row.getPDFname();
                                // On Lollipop and older the file is fetched on a plain thread,
                                // since network work may not run on the UI thread, and
                                // downloadFile opens it itself.
                                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        downloadFile(surl,row.getPDFname());
                                    }
                                }).start();
                            }else{
                                    // On newer versions the remote PDF URL is handed to the system
                                    // with a PDF type and no local copy is made.
                                    Intent intent = new Intent();
                                    intent.setDataAndType(Uri.parse(surl), "application/pdf");
                                    getActivity().startActivity(intent);
                                }
                            }
                        }
                );
                mBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        }
                );
                AlertDialog alertDialog = mBuilder.create();
                alertDialog.show();

                return true;
            }

        });

        fabCShare = (FloatingActionButton)v.findViewById(R.id.fabCshare);
        fabCShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                files.clear();
                int cnt=0;
                StringBuilder builder=new StringBuilder();
                Log.d("cnt initialized : ",String.valueOf(cnt));

                // Sized from the tap counter; the loop below fills it in list order with the URLs
                // of active rows.
                url= new String[cntChecked];
                Log.d("cnt lstcertificates : ",String.valueOf(lstcertificates.getCount()));

                for(int i=0;i<lstcertificates.getCount();i++){
                    CertList row = mAdapter.getItem(i);
                    Log.d("Active : ",row.isActive().toString());
                    if(row.isActive()){
                        Log.d("cnt : ",String.valueOf(cnt));
                        builder.append(row.getCertName()+" ");
                        url[cnt]=row.geturl() + row.getPDFname() ;
                        cnt=cnt+1;
                    }
                }
                Log.d("cnt : ",String.valueOf(cnt));
                // When permissions are missing, checkPermissions requests them and returns false;
                // the download then starts from onRequestPermissionsResult using the url array set
                // here.
                if(checkPermissions()==true){
                    if(cnt>0){
                        new DownloadFileAsync(url).execute(url);
                    }
                }
            }
        });
        return v;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] sPermissions, int[] grantResults) {
        switch (requestCode) {
            case MULTIPLE_PERMISSIONS: {
                // Both permissions default to granted, so one that was already held and not part
                // of this request still counts as granted.
                Map<String, Integer> perms = new HashMap<>();
                // Initial
                perms.put(WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                perms.put(READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                // Fill with results
                for (int i = 0; i < sPermissions.length && i < grantResults.length; i++)
                    perms.put(sPermissions[i], grantResults[i]);
                if (perms.get(WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                        && perms.get(READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                        ) {
                    // Nothing selected yet when the request came from opening the screen
                    if (url != null) {
                        new DownloadFileAsync(url).execute(url);
                    }
                } else {
                    Toast.makeText(getActivity(),"Some Permission is Denied.",Toast.LENGTH_SHORT).show();
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, cpermissions, grantResults);
        }
    }

    /**
     * Runs on a background thread: it downloads one PDF into DCIM/ActivityManager, opens it, and
     * reports any failure as a toast posted to the UI thread.
     */
    public void downloadFile(String sURL,String sFileName) {
        try {
            URL url = new URL(sURL);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.connect();
            Log.d("downloadFile", "1");
            // Creates the public folder on first use; mkdirs builds any missing parent folders
            // too.
            File mFile=Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM+"/ActivityManager/");
            if (!mFile.exists()) {
                mFile.mkdirs();
            }
            File file = new File(mFile, sFileName);
            // Rejects PDF names such as "../x.pdf" that would resolve outside the download folder.
            if (!isInsideFolder(mFile, file)) {
                throw new IOException("Invalid file name: " + sFileName);
            }
            try {
                // A failure here is only logged; opening the output stream below raises the real
                // error if the file cannot be written.
                file.createNewFile();
            } catch (Exception e) {
                Log.e("Constraints", "Failed to open ", e);
            }

            try (FileOutputStream fileOutput = new FileOutputStream(file);
                 InputStream inputStream = urlConnection.getInputStream()) {
                // Copies in 1 MiB chunks; read returns -1 at end of stream, which ends the loop.
                byte[] buffer = new byte[1024 * 1024];
                int bufferLength = 0;
                Log.d("downloadFile", "5");
                while ((bufferLength = inputStream.read(buffer)) > 0) {
                    fileOutput.write(buffer, 0, bufferLength);
                }
            } finally {
                // The connection is closed even if copying fails, and the IOException still
                // reaches the handlers below.
                urlConnection.disconnect();
            }
            Log.d("downloadFile", file.toString());
            OpenPDF(file);
        } catch (java.net.MalformedURLException e) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity(),"Some error occured.",Toast.LENGTH_SHORT).show();
                }
            });
        } catch (java.io.IOException e) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity(),"Some error occured.",Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception e) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity(),"Failed to download PDF. Please check your internet connection.",Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Compares canonical paths, which resolve "..", and appends a separator to the base so a
     * sibling such as ActivityManagerX/a.pdf does not pass as inside ActivityManager.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String base = folder.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    private void OpenPDF(File path){
        Intent intent = new Intent(Intent.ACTION_VIEW );
        // Uses a plain file URI, which is only reached on Lollipop and older through the long-tap
        // path.
        intent.setDataAndType(Uri.fromFile(path), "application/pdf");
        getActivity().startActivity(intent);
    }

    public String getFileName(String sPath){
        int start=sPath.lastIndexOf('/');
        int end = sPath.length();
        String  name = sPath.substring(start+1, end);
        System.out.println("Start:"+start+"\t\tEnd:"+end+"\t\tName:"+name);
        return name;
    }

    /**
     * Downloads each URL in paths in order on a background thread, then shares every file that
     * arrived.
     */
    private class DownloadFileAsync extends AsyncTask<String, String, String> {
        String[] paths;
        /**
         * Index of the next URL; starts at zero and advances once per URL whether it succeeds or
         * not.
         */
        int current;
        public DownloadFileAsync(String[] uPaths){
            paths = uPaths;
            for(int i = 0; i < uPaths.length;i++){
                System.out.println((i+1)+":  "+uPaths[i]);
            }
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            cProgBar.setMessage("Downloading PDFs.... ");
            cProgBar.show();
            // Clears URIs from any earlier run so only this run's files are shared.
            files.clear();
        }

        @Override
        protected String doInBackground(String... aurl) {
            // The count comes from the execute arguments, while URLs are read from paths; both are
            // the same url array as passed by the callers.
            int count = aurl.length;
            Log.d("Total ",String.valueOf(count));
                while(current < count){
                    try{
                    Log.d("","Current:  "+current+"\t\tRows: "+count);
                    String fname = getFileName(paths[current]);
                    URL url = new URL(paths[current]);
                    HttpURLConnection conection = (HttpURLConnection) url.openConnection();
                    conection.setRequestMethod("GET");
                    conection.connect();
                    // Target file is the URL's last path segment inside the DCIM/ActivityManager
                    // folder.
                    File storage= android.os.Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM+"/ActivityManager/"+ fname);
                    File mFile=Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM+"/ActivityManager/");
                    if (!mFile.exists()) {
                        mFile.mkdirs();
                    }
                    // Same containment check as downloadFile, so a name with ".." is skipped
                    // instead of written elsewhere.
                    if (!isInsideFolder(mFile, storage)) {
                        throw new IOException("Invalid file name: " + fname);
                    }

                    try {
                        storage.createNewFile();
                    }catch (Exception e){
                        Log.e("Constraints", "Failed to open ", e);
                    }

                    try (FileOutputStream fileOutput = new FileOutputStream(storage);
                         InputStream inputStream = conection.getInputStream()) {
                        byte[] buffer = new byte[1024 * 1024];
                        int bufferLength = 0;

                        while ((bufferLength = inputStream.read(buffer)) > 0) {
                            fileOutput.write(buffer, 0, bufferLength);
                        }
                    } finally {
                        conection.disconnect();
                    }
                    Uri uri;
                    // From Android N a file URI cannot be passed to other apps, so a FileProvider
                    // content URI is used; the authority must match the provider declared for this
                    // app.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        uri = FileProvider.getUriForFile(getActivity(), "com.obrora.sudarshana.activitymanager.provider", storage);
                    } else {
                        uri = Uri.fromFile(storage);
                    }
                    files.add(uri);
                    // Only successful downloads add a URI; the catch below also advances current,
                    // so one bad URL does not stop the rest.
                    current=current+1;
                    }
                    catch (Exception e) {
                        Log.d("Error Msg : ",e.getMessage());
                        current=current+1;
                    }
            }

            return null;
        }

        @Override
        protected void onPostExecute(String unused) {
            // Runs on the UI thread, so the dialog can be dismissed and the chooser started here.
            cProgBar.dismiss();
            // The chooser is skipped when every download failed.
            if(files.size()>0){
                 shareMultiple(files,getActivity());
            }
        }
    }

    private void shareMultiple(ArrayList<Uri> uris, Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("application/pdf");
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        // Lets the receiving app read the content URIs from the FileProvider.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(intent, "Share using..."));
    }

    private boolean checkPermissions() {
        // Runtime permissions exist only from Marshmallow on; older versions always return true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int result;
            List<String> listPermissionsNeeded = new ArrayList<>();
            for (String p:cpermissions) {
                result = ContextCompat.checkSelfPermission(getActivity(), p);
                if (result != PackageManager.PERMISSION_GRANTED) {
                    listPermissionsNeeded.add(p);
                }
            }
            if (!listPermissionsNeeded.isEmpty()) {
                // Requests only the permissions still missing and returns false, so callers wait
                // for onRequestPermissionsResult.
                requestPermissions(listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), MULTIPLE_PERMISSIONS);
                return false;
            }
        }
        return true;
    }

    private class GetCertificates extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Cleared before the request so a message from an earlier load is not shown again.
            err = "";
        }
        @Override
        protected Void doInBackground(Void... arg0) {
            String jstr;
            // Creating service handler class instance
            try{
                ServiceHandler sh = new ServiceHandler();
                // Making a request to url and getting response
                jstr = sh.makeServiceCall(baseurl, ServiceHandler.GET);
                if (jstr != null) {
                    try {
                        CList = new ArrayList<CertList>();
                        JSONObject cObj = new JSONObject(jstr);
                        // Expects an object with a "Msg" array whose entries each carry cert,
                        // vupto, path and PDF; a missing key raises JSONException and ends
                        // parsing, leaving only the rows parsed so far in CList.
                        CertMsg = cObj.getJSONArray("Msg");
                        for (int i = 0; i < CertMsg.length(); i++) {
                            CertList RowData = new CertList();
                            JSONObject OBall = CertMsg.getJSONObject(i);
                            mcert = OBall.getString("cert");
                            mvalid = OBall.getString("vupto");
                            mpdfurl = OBall.getString("path");
                            mpdfname = OBall.getString("PDF");
                            RowData.setCertName(mcert);
                            RowData.setVUpto(mvalid);
                            RowData.seturl(mpdfurl);
                            RowData.setPDFname(mpdfname);
                            // Every row starts inactive, so nothing is selected for sharing after
                            // a load.
                            RowData.setActive(false);
                            CList.add(RowData);
                        }
                    } catch (JSONException e) {
                        err="Error : "+e.getMessage();
                    }
                } else {
                    err="Check Internet Connection";
                }
            }catch (Exception ex){
                err="Error : "+ex.getMessage();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            mAdapter.notifyDataSetChanged();
            // Shows any error first, then still adds whatever rows were parsed.
            if (!err.isEmpty()) {
                Toast.makeText(getActivity(),err,Toast.LENGTH_SHORT).show();
            }
            // CList is null when the request threw before parsing began, so there is nothing to
            // add.
            if (CList == null) {
                return;
            }
            // Rows are added here on the UI thread, because the adapter's list must not change
            // from the background thread.
            for (int i=0;i<CList.size();i++){
                mAdapter.add(CList.get(i));
            }
        }

    }
}
