/*
 * Lists presentation documents fetched as JSON from a remote page, lets the user tick and share
 * several as PDFs, and opens one on long press. onCreateView builds the list, registers the click
 * handlers and starts GetCertificates, which fills the adapter once the request returns. The share
 * button collects URLs of active rows into the url field, then DownloadFileAsync saves each file
 * under DCIM/ActivityManager and passes the resulting URIs to a share chooser. When storage
 * permissions are missing, the download waits for onRequestPermissionsResult, which reads the same
 * url field. The progress dialog, the files list and err are fields shared by the tasks and the
 * fragment.
 */
package com.obrora.sudarshana.activitymanager;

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
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Presentation extends Fragment {

    /**
     * Page name read from Globals in onCreateView and placed into baseurl.
     */
    private String PHPPage;
    /**
     * Last "Msg" array parsed by GetCertificates; kept as a field but only read inside the parse
     * loop.
     */
    JSONArray CertMsg = null;
    String baseurl;
    /**
     * Error text set on the background thread and shown as a toast in onPostExecute; an empty
     * string means no error.
     */
    String err ;
    /**
     * Single progress dialog, shown by DownloadFileAsync and dismissed after it finishes or when
     * the fragment is destroyed.
     */
    ProgressDialog cProgBar;
    String mcert, mvalid, mpdfurl, mpdfname;

    /**
     * Content or file URIs of the PDFs saved in one share run; cleared before each run and handed
     * to the chooser afterwards.
     */
    ArrayList<Uri> files = new ArrayList<Uri>();

    private CertAdapter mAdapter;
    private ListView lstcertificates;

    ArrayList<CertList> CertificateList = null;
    /**
     * URLs chosen by the last share press; onRequestPermissionsResult reuses them once permission
     * is granted.
     */
    String[] url;
    String Commodity;
    /**
     * Running count of ticked rows, changed only by the row click handler; sizes the url array on
     * share.
     */
    Integer cntChecked;
    FloatingActionButton fabCShare;
    /**
     * Rows parsed in the background; appended to the adapter on the UI thread so the list is not
     * touched off the main thread.
     */
    ArrayList<CertList> CList;

    String DeviceID;

    /**
     * Request code that lets onRequestPermissionsResult pick out the answer to checkPermissions'
     * request.
     */
    public static final int MULTIPLE_PERMISSIONS = 13;

    String[] cpermissions = new String[]{
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
            android.Manifest.permission.READ_EXTERNAL_STORAGE};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onDestroy() {
        // Closes the dialog so it does not stay attached after the fragment is gone.
        cProgBar.dismiss();
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootview = inflater.inflate(R.layout.certificates, container, false);

        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(" Presentation");
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setIcon(R.drawable.ic_certificate);

        cProgBar = new ProgressDialog(getActivity());
        // Not cancelable, so the user cannot dismiss it while downloads are still running.
        cProgBar.setCancelable(false);

        Globals Info = ((Globals)getActivity().getApplicationContext());
        DeviceID = Info.getDeviceID();
        PHPPage = Info.getPHPPage();
        Commodity = Info.getCommodity();

        lstcertificates = (ListView) rootview.findViewById(R.id.lstcertificates);

        CertificateList = new ArrayList<CertList>();
        mAdapter = new CertAdapter(getActivity(),
                R.layout.certificate_item, CertificateList);

        cntChecked=0;
        lstcertificates.setAdapter(mAdapter);

        // Query asks for the presentations of the stored commodity and device ID; GetCertificates
        // reads this field.
        baseurl = "https://activity-host.example/ActivityManager/"+PHPPage+"?flag=getPresentations&comm=" + Commodity + "&deviceid=" + DeviceID;

        // Asks for storage access up front; any result arrives before a share press, which is why
        // the callback checks url for null.
        checkPermissions();
        new GetCertificates().execute();

        lstcertificates.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final CertList cert = mAdapter.getItem(position);

                // Rows without a PDF name cannot be ticked, so they never count toward cntChecked.
                if(!cert.getPDFname().isEmpty()) {
                    CheckBox chkCert=(CheckBox)view.findViewById(R.id.chkCert);

                    if(chkCert.isChecked())
                    {
                        chkCert.setChecked(false);
                        // Keeps the counter equal to the number of ticked boxes; un-ticking moves
                        // it back down.
                        cntChecked--;
                    }
                    else
                    {
                        chkCert.setChecked(true);
                        cntChecked++;
                    }
                }
            }
        });

        lstcertificates.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {

                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getActivity().getTitle());
                builder.setIcon(R.mipmap.ic_launcher);
                builder.setMessage("Wish to View Document?");

                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final CertList cert = mAdapter.getItem(position);

                        final String surl = cert.geturl() + cert.getPDFname();

                        // On Lollipop and older, the file is fetched on a worker thread and opened
                        // locally; network work cannot run on the main thread.
                        if(android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.LOLLIPOP) {
                            Thread thread = new Thread(new Runnable(){
                                @Override
                                public void run(){
                                    downloadFile(surl,cert.getPDFname());
                                }
                            });
                            thread.start();
                        }
                        else {
                            // Newer versions hand the remote URL and PDF type straight to
                            // startActivity without saving a copy.
                            Intent intent = new Intent();
                            intent.setDataAndType(Uri.parse(surl), "application/pdf");
                            getActivity().startActivity(intent);
                        }
                    }
                });

                builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                AlertDialog adialog=builder.create();
                adialog.show();
                // Returning true consumes the long press, so the normal click handler does not
                // also toggle the row.
                return true;
            }
        });


        fabCShare = (FloatingActionButton) rootview.findViewById(R.id.fabCshare);
        fabCShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                files.clear();
                int i=0;
                String showMsg="";
                int cnt=0;
                Log.d("cnt initialized : ",String.valueOf(cnt));

                // Array length follows cntChecked while slots are filled for rows whose isActive
                // flag is set; cnt tracks the next free slot.
                url = new String[cntChecked];
                Log.d("cnt lstcertificates : ",String.valueOf(lstcertificates.getCount()));
                while(i < lstcertificates.getCount())
                {
                    CertList cert = mAdapter.getItem(i);
                    Log.d("Active : ",cert.isActive().toString());

                    if(cert.isActive()) {
                        Log.d("cnt : ", String.valueOf(cnt));
                        showMsg = showMsg + cert.getCertName() + " ";
                        url[cnt]=cert.geturl() + cert.getPDFname() ;
                        cnt++;
                    }
                    i++;
                }

                Log.d("cnt : ", String.valueOf(cnt));

                // When permissions are missing this returns false after issuing a request, and the
                // download resumes from onRequestPermissionsResult.
                if(checkPermissions()) {
                    if (cnt > 0) {
                        DownloadFileAsync downloadfile = new DownloadFileAsync(url);
                        downloadfile.execute(url);
                    }
                }
            }
        });

        return rootview;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == MULTIPLE_PERMISSIONS) {
            // Both permissions start as granted because checkPermissions requests only the missing
            // ones; any not in the reply stays granted.
            Map<String, Integer> perms = new HashMap<String, Integer>();
            // Initial
            perms.put(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
            perms.put(android.Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);


            // Bounded by both arrays, so a reply with fewer results than names cannot overrun
            // grantResults.
            for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
                perms.put(permissions[i], grantResults[i]);
            }

            if (perms.get(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    && perms.get(android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED

            ) {
                // Permissions may have been requested before any files were selected
                if (url != null) {
                    DownloadFileAsync downloadfile = new DownloadFileAsync(url);
                    downloadfile.execute(url);
                }
            } else {
                Toast.makeText(getActivity(), "Some Permission is Denied.", Toast.LENGTH_SHORT).show();
            }
        }
        else
        {
            // Other request codes go to the superclass, with cpermissions passed in place of the
            // names received.
            super.onRequestPermissionsResult(requestCode, cpermissions, grantResults);
        }
    }

    /**
     * Runs on the worker thread started from the long-press dialog: downloads one PDF into
     * DCIM/ActivityManager, then opens it, reporting failures by toast.
     */
    public void downloadFile(String fileURL, String fileName) {
        try {
            URL url = new URL(fileURL);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.connect();
            Log.d("downloadFile", "1");

            // Folder is created on first use; mkdirs also creates missing parents.
            File SDCardRoot = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM + "/ActivityManager/");
            if (!SDCardRoot.exists()) {
                SDCardRoot.mkdirs();
            }

            File file = new File(SDCardRoot, fileName);
            // Rejects names that resolve outside the folder, for example "../x.pdf" becomes a path
            // beside ActivityManager and fails the prefix test.
            if (!isInDirectory(SDCardRoot, file)) {
                throw new IOException("Invalid file name: " + fileName);
            }
            try {
                // A failure here is only logged; FileOutputStream below creates or truncates the
                // file anyway.
                file.createNewFile();
            } catch (Exception e) {
                Log.e("Constraints", "Failed to open ", e);
            }
            try (FileOutputStream fileOutput = new FileOutputStream(file);
                 InputStream inputStream = urlConnection.getInputStream()) {
                Log.d("downloadFile", "5");

                byte[] buffer = new byte[1024 * 1024];
                int bufferLength = 0;

                // read returns -1 at end of stream, ending the loop; each pass copies up to 1 MiB.
                while ((bufferLength = inputStream.read(buffer)) > 0) {
                    fileOutput.write(buffer, 0, bufferLength);
                }
            } finally {
                // Runs whether or not the copy succeeded, so the connection is always released.
                urlConnection.disconnect();
            }
            Log.d("downloadFile", file.toString());
            OpenPDF(file);
        } catch (final MalformedURLException e) {
            // Toasts must run on the UI thread, since this method runs on a worker thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity(), "Some error occured.", Toast.LENGTH_SHORT).show();
                }
            });
        } catch (final IOException e) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity(), "Some error occured.", Toast.LENGTH_SHORT).show();
                }
            });
        } catch (final Exception e) {
            // MalformedURLException is caught before IOException because it is a subclass;
            // everything else reaches this last handler.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity(), "Failed to download PDF. Please check your internet connection.", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    private static boolean isInDirectory(File dir, File file) throws IOException {
        // Separator is appended so a sibling such as "ActivityManagerX" does not match the prefix.
        String base = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    private void OpenPDF(File file){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Plain file URI with ACTION_VIEW; used only on the Lollipop-and-older path.
        final Uri uri = Uri.fromFile(file);
        intent.setDataAndType(uri, "application/pdf");
        getActivity().startActivity(intent);
    }

    public String getFileName(String FullPath)
    {
        String filename=  "";
        int j, k;
        k = FullPath.length();
        j = FullPath.lastIndexOf('/');
        filename  = FullPath.substring(j+1, k);
        System.out.println("Start:"+j+"\t\tEnd:"+k+"\t\tName:"+filename);
        return filename;
    }

    /**
     * Downloads every URL in paths, one after another, into DCIM/ActivityManager, collects a URI
     * for each saved file, then opens the share chooser.
     */
    private class DownloadFileAsync extends AsyncTask<String, String, String> {
        String[] paths;
        /**
         * Index of the next URL; starts at 0 and rises on success or failure, so one bad URL does
         * not stop the rest.
         */
        int current;
        public DownloadFileAsync(String[] paths) {
            this.paths = paths;

            for(int i=0;i<paths.length;i++)
            {
                System.out.println((i+1)+":  "+paths[i]);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            cProgBar.setMessage("Downloading PDFs.... ");
            cProgBar.show();
            // Clears results left from an earlier run before any download starts.
            files.clear();
        }

        @Override
        protected String doInBackground(String... aurl) {
            // Count comes from the execute arguments while entries are read from paths; the share
            // button passes the same array to both.
            int count = aurl.length;
            Log.d("Total ",String.valueOf(count));
            while (current < count) {
                try {
                    Log.d("", "Current:  " + current + "\t\tRows: "+count);
                    String filename = getFileName(paths[current]);

                    URL url = new URL(paths[current]);
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestMethod("GET");
                    urlConnection.connect();

                    File file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM + "/ActivityManager/" + filename);
                    File SDCardRoot = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM + "/ActivityManager/");
                    // Same containment rule as downloadFile, checked before the folder is created.
                    if (!isInDirectory(SDCardRoot, file)) {
                        throw new IOException("Invalid file name: " + filename);
                    }

                    if (!SDCardRoot.exists()) {
                        SDCardRoot.mkdirs();
                    }
                    try {
                        file.createNewFile();
                    } catch (Exception e) {
                        Log.e("Constraints", "Failed to open ", e);
                    }
                    try (FileOutputStream fileOutput = new FileOutputStream(file);
                         InputStream inputStream = urlConnection.getInputStream()) {
                        byte[] buffer = new byte[1024 * 1024];
                        int bufferLength = 0;

                        while ((bufferLength = inputStream.read(buffer)) > 0) {
                            fileOutput.write(buffer, 0, bufferLength);
                        }
                    } finally {
                        urlConnection.disconnect();
                    }
                    Uri path;
                    // From Android N, file URIs cannot be shared with other apps, so a
                    // FileProvider URI is used; the authority must match the provider in the
                    // manifest.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                        path = FileProvider.getUriForFile(
                                getActivity(), "com.obrora.sudarshana.activitymanager.provider", file);
                    } else {
                        path = Uri.fromFile(file);
                    }
                    files.add(path);
                    current++;
                } catch (final Exception e ) {
                    Log.d("Error Msg : ",e.getMessage());
                    current++;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String unused) {
            cProgBar.dismiss();

            // Chooser opens only when at least one file was saved.
            if(files.size()>0)
            {
                shareMultiple(files, getActivity());
            }
        }
    }

    private void shareMultiple(ArrayList<Uri> files, Context mContext) {
        Intent intentSendMultiple = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intentSendMultiple.setType("application/pdf");

        intentSendMultiple.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
        // Lets the receiving app read the FileProvider URIs in files.
        intentSendMultiple.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        mContext.startActivity(Intent.createChooser(intentSendMultiple, "Share using..."));
    }

    /**
     * Returns true when both storage permissions are held; otherwise requests the missing ones and
     * returns false.
     */
    private boolean checkPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissionsNeeded = new ArrayList<String>();
            for (String p: cpermissions) {
                int result = ContextCompat.checkSelfPermission(getActivity(), p);
                if (result != PackageManager.PERMISSION_GRANTED) {
                    permissionsNeeded.add(p);
                }
            }
            if (!permissionsNeeded.isEmpty()) {
                requestPermissions(permissionsNeeded.toArray(new String[permissionsNeeded.size()]), MULTIPLE_PERMISSIONS);
                return false;
            }
            return true;
        } else {
            // Before Marshmallow, permissions are granted at install, so none is requested at
            // runtime.
            return true;
        }
    }

    private class GetCertificates extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Reset so a message from an earlier run is not shown again.
            err="";
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                ServiceHandler sh = new ServiceHandler();
                // Making a request to url and getting response
                String jsonStr = sh.makeServiceCall(baseurl, ServiceHandler.GET);

                if (jsonStr != null) {
                    try {
                        // A new list per successful fetch; if parsing fails partway, rows parsed
                        // before the error stay in it and are still shown.
                        CList=new ArrayList<CertList>();
                        JSONObject jsonObj = new JSONObject(jsonStr);
                        // A missing "Msg" key throws JSONException, which is stored in err.
                        CertMsg = jsonObj.getJSONArray("Msg");

                        for (int i = 0; i < CertMsg.length(); i++) {
                            CertList cList=new CertList();

                            JSONObject c = CertMsg.getJSONObject(i);

                            mcert  = c.getString("cert");
                            mvalid = c.getString("vupto");
                            mpdfurl = c.getString("path");
                            mpdfname = c.getString("PDF");

                            cList.setCertName(mcert);
                            cList.setVUpto(mvalid);
                            cList.seturl(mpdfurl);
                            cList.setPDFname(mpdfname);
                            // New rows start unticked, so none is included in a share until
                            // selected.
                            cList.setActive(false);
                            CList.add(cList);
                        }
                    } catch (JSONException e) {
                        err="Error : " + e.getMessage();
                    }
                } else {
                    err = "Check Internet Connection";
                }
            }
            catch (Exception e)
            {
                err = "Error : " + e.getMessage();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            mAdapter.notifyDataSetChanged();
            // The error toast is shown, and any rows parsed before the failure are still added
            // below.
            if (!err.isEmpty()) {
                Toast.makeText(getActivity(), err, Toast.LENGTH_SHORT).show();
            }
            if (CList != null) {
                for(int i=0;i < CList.size();i++)
                {
                    // Rows are appended, so the adapter holds the list built by the last fetch.
                    mAdapter.add(CList.get(i));
                }
            }
        }
    }
}
