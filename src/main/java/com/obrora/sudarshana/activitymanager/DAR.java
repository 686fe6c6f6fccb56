/*
 * Shows a report request screen whose date fields depend on the "Report" argument, builds a query
 * URL from the chosen dates and the user details held in Globals, and asks the server to produce a
 * PDF. A button click fills the url field and starts CreatePDF. Its background step reads the
 * "PDF" name from the JSON reply into PDFName, and its completion step overwrites url with the PDF
 * location. On API level 21 and below, downloadFile fetches that file on a worker thread, saves it
 * under the public DCIM directory and opens it through OpenPDF; on newer versions the remote URL
 * goes straight to an intent. The url, PDFName, ErrMsg and DarProgress fields carry state between
 * these steps, so they must run in that order.
 */
package com.obrora.sudarshana.activitymanager;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class DAR extends Fragment {

    /**
     * Replaced by a new dialog each time CreatePDF starts, so onPostExecute and onDestroy dismiss
     * whichever dialog was assigned last.
     */
    ProgressDialog DarProgress;
    String DeviceID, Commodity, User;
    String ReportName, PDFName;
    String ErrMsg, url;
    /**
     * Today's date, captured once in onCreateView; it seeds the from-date pickers and, outside
     * PlannedTask, is the latest day they allow.
     */
    int mYear, mMonth, mDay;
    /**
     * Today as a Calendar, used to prefill the date fields in dd/MM/yyyy form.
     */
    Calendar newDate;
    private SimpleDateFormat dateFormatter;
    Button btnView;
    EditText dtpFDate, dtpTDate;
    private DatePickerDialog dpd;
    private TextInputLayout inputLayoutDate;
    TextView txtComments;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        Log.d("Destroy ", "Record Activity");
        DarProgress.dismiss();
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dar, container,
                false);

        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Bundle bundle = this.getArguments();
        // A "Report" argument must be supplied, since ReportName.equals is called below with no
        // null check.
        assert bundle != null;
        ReportName=bundle.getString("Report");

        DarProgress = new ProgressDialog(getActivity());
        DarProgress.setCancelable(false);
        DarProgress.setMessage("Loading... ");

        Globals g = (Globals) getActivity().getApplicationContext();
        DeviceID = g.getDeviceID();
        Commodity = g.getCommodity();
        User = g.getUserName();

        inputLayoutDate = rootView.findViewById(R.
                id.input_layout_Date);

        dtpFDate = rootView.findViewById(R.id.dtpFromDate);
        dtpTDate = rootView.findViewById(R.id.dtpToDate);
        txtComments = rootView.findViewById(R.id. txtComment);
        txtComments.setVisibility(View.GONE);

        // DailySalesClosure and PlannedTask take one date, so the to-date field is hidden; their
        // request later sends the from date as both fdate and tdate.
        if(ReportName.equals("DailySalesClosure") || ReportName.equals("PlannedTask"))
            dtpTDate.setVisibility(View.GONE);

        // OrangeSheet takes no date at all: both date inputs are hidden, no picker is attached,
        // and a note explains what the PDF will contain.
        if(ReportName.equals("OrangeSheet")){
            inputLayoutDate.setVisibility(View.GONE);
            dtpTDate.setVisibility(View.GONE);
            String str="PDF will be generated for Expected Order Details";
            txtComments.setText(str);
            txtComments.setVisibility(View.VISIBLE);
        }

        dateFormatter = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        // TYPE_NULL keeps the soft keyboard from editing the from date, so the picker dialogs set
        // it.
        dtpFDate.setInputType(InputType.TYPE_NULL);

        final Calendar c = Calendar.getInstance();
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);

        newDate = Calendar.getInstance();
        newDate.set(mYear, mMonth, mDay);

        // PlannedTask leaves the from date empty until a Monday is picked, which is what the
        // button's empty check catches.
        if(ReportName.equals("PlannedTask")) {
            dtpFDate.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (MotionEvent.ACTION_UP == event.getAction()) {
                        HideKeyBoard();
                        final Calendar c = Calendar.getInstance();
                        c.add(Calendar.DATE, -6);
                        // Only Mondays from six days ago onward (60 days) are selectable
                        List<Calendar> dates = new ArrayList<>();
                        for (int i = 0; i < 60; i++) {
                            if (c.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY)
                                dates.add((Calendar) c.clone());
                            c.add(Calendar.DATE, +1);
                        }
                        // Worked case: if today is Wednesday, c starts on last Thursday, so the
                        // loop collects Mondays at offsets 4, 11, ..., 53, which is eight days,
                        // the first two days ago. No max date is set, so later Mondays in range
                        // stay open.
                        Calendar[] selectableDays = dates.toArray(new Calendar[dates.size()]);
                        DatePickerDialog dpd = DatePickerDialog.newInstance(
                                new DatePickerDialog.OnDateSetListener() {
                                    @Override
                                    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                                        Calendar c = Calendar.getInstance();
                                        c.set(year, monthOfYear, dayOfMonth);
                                        dtpFDate.setText(dateFormatter.format(c.getTime()));
                                    }
                                }, mYear, mMonth, mDay);
                        dpd.setSelectableDays(selectableDays);
                        dpd.show(getActivity().getSupportFragmentManager(), "Date");
                    }
                    // Returning true consumes every touch, so the field does not react to it
                    // itself; the picker opens only on ACTION_UP, once per tap.
                    return true;
                }
            });
        }else{
            // OrangeSheet gets neither a default date nor a listener here.
            if(!ReportName.equals("OrangeSheet")) {
                dtpFDate.setText(dateFormatter.format(newDate.getTime()));
                dtpFDate.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (MotionEvent.ACTION_UP == event.getAction()) {
                            HideKeyBoard();
                            final Calendar c = Calendar.getInstance();
                            c.set(mYear, mMonth, mDay);
                            DatePickerDialog dpd = DatePickerDialog.newInstance(
                                    new DatePickerDialog.OnDateSetListener() {
                                        @Override
                                        public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                                            Calendar c = Calendar.getInstance();
                                            c.set(year, monthOfYear, dayOfMonth);
                                            dtpFDate.setText(dateFormatter.format(c.getTime()));
                                        }
                                    }, mYear, mMonth, mDay);
                            // c holds the date captured at view creation, so later days cannot be
                            // picked even if the screen stays open past midnight.
                            dpd.setMaxDate(c);
                            dpd.show(getActivity().getSupportFragmentManager(), "Date");
                        }
                        return true;
                    }
                });
            }
        }
        // The to date defaults to today for every report, including those where the field is
        // hidden; only DAR sends it.
        dtpTDate.setText(dateFormatter.format(newDate.getTime()));
        dtpTDate.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(MotionEvent.ACTION_UP == event.getAction()){
                    HideKeyBoard();
                    final Calendar c = Calendar.getInstance();
                    // These locals shadow the fields and read the clock at tap time, so this
                    // picker opens on, and is capped at, the current day.
                    int mYear = c.get(Calendar.YEAR);
                    int mMonth = c.get(Calendar.MONTH);
                    int mDay = c.get(Calendar.DAY_OF_MONTH);
                    DatePickerDialog dpd = DatePickerDialog.newInstance(
                            new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {

                                    Calendar c=Calendar.getInstance();
                                    c.set(year,monthOfYear,dayOfMonth);
                                    dtpTDate.setText(dateFormatter.format(c.getTime()));
                                }
                            }, mYear, mMonth, mDay);
                    dpd.setTitle("Select date");
                    dpd.setMaxDate(c);
                    dpd.show(getActivity().getSupportFragmentManager(), "Date");
                }
                return true;
            }
        });
        btnView = rootView.findViewById(R.id.btnView);
        btnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // DAR needs both dates and the single-date reports need the from date; OrangeSheet
                // and any other report name pass with no check. Both date errors appear on the one
                // inputLayoutDate.
                Boolean Qualified=false;
                if (ReportName.equals("DailySalesClosure")||ReportName.equals("PlannedTask")) {
                    if (dtpFDate.getText().toString().trim().isEmpty()) {
                        inputLayoutDate.setError("Select Date");
                        dtpFDate.requestFocus();
                    } else
                        Qualified=true;
                }else {
                    if (ReportName.equals("DAR")) {
                        if (dtpFDate.getText().toString().trim().isEmpty()) {
                            inputLayoutDate.setError("Select Date");
                            dtpFDate.requestFocus();
                        } else if (dtpTDate.getText().toString().trim().isEmpty()) {
                            inputLayoutDate.setError("Select Date");
                            dtpTDate.requestFocus();
                        } else
                            Qualified = true;
                    }else
                        Qualified=true;
                }
                if(Qualified) {
                    url ="https://reports.example/ActivityManager/CRtoPDF.php?action="+ReportName;
                    Log.d("URL", url);
                    try {
                        StringBuilder sb = new StringBuilder();
                        sb.append(url);
                        sb.append("&deviceid=" + DeviceID);
                        sb.append("&Comm=" + Commodity);
                        // Dates go out as the dd/MM/yyyy text shown in the fields; reports other
                        // than these three send no dates.
                        if (ReportName.equals("DAR")) {
                            sb.append("&fdate=" + dtpFDate.getText().toString().trim());
                            sb.append("&tdate=" + dtpTDate.getText().toString().trim());
                        }else if(ReportName.equals("PlannedTask")){
                            sb.append("&fdate=" + dtpFDate.getText().toString().trim());
                            sb.append("&tdate=" + dtpFDate.getText().toString().trim());
                        }else if(ReportName.equals("DailySalesClosure")){
                            sb.append("&fdate=" + dtpFDate.getText().toString().trim());
                            sb.append("&tdate=" + dtpFDate.getText().toString().trim());
                        }
                        // Only User is URL-encoded, turning a space into '+'. DeviceID, Commodity
                        // and the dates are appended as they are, and the replace below turns
                        // their spaces into %20. Any exception while building, such as an encoding
                        // failure, shows a toast and the task is not started.
                        sb.append("&user=" + URLEncoder.encode(User,"UTF-8"));

                        url = sb.toString();
                        Log.d("URL", url);
                        url = url.replace(" ", "%20");
                        Log.d("URL", url);
                        // CreatePDF reads the finished url field, so it must be assigned before
                        // execute.
                        new CreatePDF().execute();
                    } catch (Exception e) {
                        Toast.makeText(v.getContext(), "Wrong Entry (URL)...", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        HideKeyBoard();

        return rootView;
    }

    private class CreatePDF extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Showing progress dialog
            DarProgress = new ProgressDialog(getActivity());
            // A fresh non-cancelable dialog replaces the field on each run, and onPostExecute
            // dismisses this one.
            DarProgress.setCancelable(false);
            DarProgress.setMessage("Loading... ");
            DarProgress.show();
            Log.d("DAR URL ", url);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Null marks failure: onPostExecute shows ErrMsg and stops whenever PDFName is still
            // null after this method.
            PDFName = null;
            try {
                // Creating service handler class instance
                ServiceHandler sh = new ServiceHandler();
                // Making a request to url and getting response
                String jsonStr = sh.makeServiceCall(url, ServiceHandler.GET);

                if (jsonStr != null) {
                    try {
                        JSONObject jsonObj = new JSONObject(jsonStr);
                        // getString throws JSONException when the reply has no "PDF" key, which
                        // lands in the Error 1 branch with PDFName still null.
                        PDFName = jsonObj.getString("PDF");
                        Log.d("PdfName", PDFName);
                        ErrMsg = PDFName;
                    } catch (JSONException e) {
                        ErrMsg = "Error 1: " + e.getMessage();
                    }
                } else {
                    // A null reply from makeServiceCall is reported as a connection problem.
                    ErrMsg = "Check Internet Connection";
                }
            }catch(Exception e) {
                // Any other exception from the request is reported with an Error 2 prefix.
                ErrMsg = "Error 2: "+e.getMessage();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // url switches here from the query address to the PDF location; it is used only after
            // the null check below.
            url = "https://reports.example/ActivityManager/report/PDF/"+PDFName;

            Log.d("URL", url);
            DarProgress.dismiss();
            if (PDFName == null) {
                Toast.makeText(getActivity(), ErrMsg, Toast.LENGTH_SHORT).show();
                return;
            }
            // On API level 21 and below the file is downloaded on a new thread, because network
            // reads are not allowed on the main thread that runs onPostExecute.
            if(android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("Download", "File");
                        downloadFile(url);
                    }
                }).start();
            }else {
                // Newer versions skip the download and pass the remote URL with the PDF MIME type
                // to startActivity.
                Intent intent = new Intent();
                intent.setDataAndType(Uri.parse(url), "application/pdf");
                startActivity(intent);
            }
        }
    }

    private void OpenPDF(File file){
        Intent os=new Intent(Intent.ACTION_VIEW);
        os.setDataAndType(Uri.fromFile(file),"application/pdf");
        startActivity(os);
    }


    private void downloadFile(String fileURL) {
        try{
            Log.d("File Path", fileURL);

            URL url = new URL(fileURL);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.connect();
            Log.d("downloadFile","1");
            // Files go into an ActivityManager folder under the public DCIM directory. The mkdirs
            // result is not checked, so a failed create surfaces later as an IOException caught
            // below.
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM + "/ActivityManager/");
            if (!dir.exists()){
                dir.mkdirs();
            }
            File  file = new File(dir, PDFName);
            // The server supplies PDFName, so its canonical path must stay inside dir: a name such
            // as "../x.pdf" resolves to the parent folder, fails this check and ends in the
            // IOException handler.
            if (!file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
                urlConnection.disconnect();
                throw new IOException("Invalid file name: " + PDFName);
            }
            try {
                // A failed createNewFile is only logged; FileOutputStream below creates or
                // truncates the file itself.
                file.createNewFile();
            } catch(Exception e) {
                Log.e("Constraints", "Failed to open ", e);
            }

            // Both streams close when the block ends, and finally disconnects the connection
            // whether or not copying fails.
            try (FileOutputStream fileOutput = new FileOutputStream(file);
                 InputStream inputStream = urlConnection.getInputStream()) {
                byte[] buffer = new byte[1024 * 1024];
                int bufferLength = 0;

                Log.d("downloadFile","5");
                // Copies in chunks of up to 1 MiB until read returns no more bytes.
                while ((bufferLength = inputStream.read(buffer)) > 0) {
                    fileOutput.write(buffer, 0, bufferLength);
                }
            } finally {
                urlConnection.disconnect();
            }
            Log.d("downloadFile",file.toString());
            OpenPDF(file);
        }catch (MalformedURLException e){
            // This method runs on a worker thread, so each toast is posted to the UI thread.
            // Malformed URLs and I/O errors share one message; anything else gets the connection
            // message.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity(), "Some error occured.", Toast.LENGTH_SHORT).show();
                }
            });
        }catch(IOException e){
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity(), "Some error occured.", Toast.LENGTH_SHORT).show();
                }
            });
        }catch (Exception e){
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity(), "Failed to download PDF. Please check your internet connection.", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Hides the soft keyboard for both date fields; it runs at the end of onCreateView and before
     * each picker opens.
     */
    private void HideKeyBoard() {
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(dtpFDate.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(dtpTDate.getWindowToken(), 0);
    }
}
