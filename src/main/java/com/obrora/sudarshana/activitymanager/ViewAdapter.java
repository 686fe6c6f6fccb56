/*
 * Binds a list of activity records to RecyclerView rows and turns each row's buttons into server
 * requests. Per-item flags decide which buttons a row shows. Each click handler builds a complete
 * request URL into a shared adapter field and then starts one of four AsyncTasks: deleteActivity,
 * CreatePDF, GetDigitalLink or SendMail. Each task reads that field, calls
 * ServiceHandler.makeServiceCall off the UI thread and parses the JSON reply into shared fields
 * such as ErrMsg, delFlag, errFlag and PdfName. Its onPostExecute then shows a toast, removes the
 * deleted row, or opens or downloads a PDF. Because the state is adapter-wide, the URL field must
 * be assigned before execute() is called.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter over the caller's list. A successful delete removes the item from this list and from
 * ViewActivity.ActivityList, so both stay in step.
 */
public class ViewAdapter extends RecyclerView.Adapter<ViewAdapter.ViewHolder> {
    /**
     * Same list instance the caller passed in; deleteActivity removes from it directly, so the
     * caller sees the change.
     */
    private final List<ViewItemContent.ActivityItem> mValues;
    private final ViewActivity.ListListener mListener;
    /**
     * delFlag is set to "1" before a delete and then overwritten by the server's "err" value.
     * errFlag plays the same role for the digital link. ErrMsg is the text each task shows in its
     * toast. DeviceID is added to the delete and mail URLs.
     */
    String delFlag,errFlag,ErrMsg,DeviceID;
    /**
     * Shared progress dialog; each task that shows one creates a new instance in onPreExecute and
     * replaces this reference.
     */
    ProgressDialog prgDialog;
    /**
     * Holds the JSON array last parsed: the "MM" key for delete and mail replies, the "Msg" key
     * for digital-link replies.
     */
    JSONArray MM = null;
    Context context;
    /**
     * onBindViewHolder assigns partial URLs here. The click handlers overwrite them with the
     * device id and document number just before their task runs.
     */
    private String delurl,mailurl;
    /**
     * PdfName is the report file name returned by CreatePDF, and url is the final PDF address to
     * open. PIurl is the report request and Digiurl the digital-link request. DigitalLinkas is
     * "PDF" or "Mail" and steers GetDigitalLink.onPostExecute.
     */
    private String PdfName,url,PIurl,Digiurl,DigitalLinkas;
    /**
     * The delete confirmation stores the row's holder and position here so
     * deleteActivity.onPostExecute knows which row to remove.
     */
    ViewHolder delholder;
    int delPosition;


    /**
     * The context must be an activity whose application object is Globals. It is later cast to
     * AppCompatActivity for fragment transactions and runOnUiThread.
     */
    public ViewAdapter(List<ViewItemContent.ActivityItem> items, ViewActivity.ListListener listener, Context context) {
        mValues = items;
        mListener = listener;
        this.context = context;
        // Read once at construction; every later delete and mail URL uses this value.
        DeviceID=((Globals) context.getApplicationContext()).getDeviceID();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_viewactivityitem, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // These URLs still lack the device id and document number, and as adapter-wide fields the
        // last bound row's page wins. The delete and mail handlers rebuild both in full before
        // use.
        delurl = "https://activity-host.example/ActivityManager/" +mValues.get(position).PHPPage+"?flag=deleteActivity&deviceid=";
        mailurl = "https://activity-host.example/ActivityManager/" +mValues.get(position).PHPPage+"?flag=ConsMail&deviceid=";
        // A deleted row's itemView is set to GONE, and holders are recycled, so visibility is
        // restored on every bind.
        holder.itemView.setVisibility(View.VISIBLE);
        holder.mMDate.setText(mValues.get(position).mdate);
        holder.mPurpose.setText(mValues.get(position).mpurpose);

        // mmode picks the icon for "DIRECT", "PHONE" or "EMAIL". Any other value leaves whatever
        // icon the recycled view already had.
        if(mValues.get(position).mmode.equals("DIRECT"))
        {
            holder.imMode.setImageResource(R.drawable.ic_account_circle);
        }
        else  if(mValues.get(position).mmode.equals("PHONE"))
        {
            holder.imMode.setImageResource(R.drawable.ic_phone_black);
        }
        else if(mValues.get(position).mmode.equals("EMAIL"))
        {
            holder.imMode.setImageResource(R.drawable.ic_mail_black);
        }
        holder.mParty.setText(mValues.get(position).mparty);


        holder.mIsoDocNo.setText(mValues.get(position).misodocno);
        holder.mAgenda.setText(mValues.get(position).magenda);
        // medit "0" hides edit and delete. Any other value shows them, but "2" is then refused
        // with a toast inside both click handlers.
        if(mValues.get(position).medit.equals("0"))
        {
            holder.btnEdit.setVisibility(View.GONE);
            holder.btnDelete.setVisibility(View.GONE);
        }
        else
        {
            holder.btnEdit.setVisibility(View.VISIBLE);
            holder.btnDelete.setVisibility(View.VISIBLE);
        }
        // Set from mview: "1" gives "Proforma" and "2" gives "Construction". Otherwise it stays
        // empty and is sent as the action for the view button.
        String straction="";
        // mview "0" hides the report buttons, "1" shows only view, and "2" shows construction and
        // stock. Any other value leaves the previous visibility.
        if(mValues.get(position).mview.equals("0"))
        {
            holder.btnView.setVisibility(View.GONE);
            holder.btnStock.setVisibility(View.GONE);
            holder.btnConstruction.setVisibility(View.GONE);
            holder.btnMail.setVisibility(View.GONE);
        }
        else if(mValues.get(position).mview.equals("1"))
        {
            holder.btnView.setVisibility(View.VISIBLE);
            holder.btnConstruction.setVisibility(View.GONE);
            holder.btnStock.setVisibility(View.GONE);
            holder.btnMail.setVisibility(View.GONE);
            straction="Proforma";
        }
        else if(mValues.get(position).mview.equals("2"))
        {
            holder.btnView.setVisibility(View.GONE);
            holder.btnConstruction.setVisibility(View.VISIBLE);
            holder.btnStock.setVisibility(View.VISIBLE);
            holder.btnMail.setVisibility(View.GONE);
            straction="Construction";
        }
        // Runs after the mview branches, so mmail alone decides whether the mail button shows.
        if(mValues.get(position).mmail.equals("1"))
        {
            holder.btnMail.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.btnMail.setVisibility(View.GONE);
        }
        // mds "1" shows the digital-link button; any other value hides it.
        if(mValues.get(position).mds.equals("1"))
        {
            holder.btnDigital.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.btnDigital.setVisibility(View.GONE);
        }
// Copied to a final local so the anonymous listener below can capture it.
final String straction1=straction;
        // Example: misodocno "AB 12/3" becomes "AB+12%2F3" through URLEncoder, then "AB%2012%2F3"
        // after the replace. The request becomes the report path with action=Proforma and
        // isodocno=AB%2012%2F3.
        holder.btnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try
                {   PIurl="https://activity-host.example/ActivityManager/"+"CRtoPDF.php?action=";
                    PIurl=PIurl+straction1;
                    String Param3 = URLEncoder.encode(mValues.get(position).misodocno, "UTF-8");
                    PIurl=PIurl +"&isodocno="+Param3;
                    // URLEncoder uses form encoding, which turns spaces into '+'. A literal '+' in
                    // the number was already encoded as %2B, so only spaces are affected here.
                    PIurl=PIurl.replace("+","%20");
                    // CreatePDF reads PIurl when it runs, so the field has to be complete before
                    // execute().
                    new CreatePDF().execute();

                }
                catch (Exception e)
                {
                    // Any failure while building the URL shows this toast, and no task is started.
                    Toast.makeText(view.getContext(), "Wrong Entry (URL)...", Toast.LENGTH_SHORT).show();
                }

            }
        });
        // Unlike the view button, this always sends the "Construction" action, whatever straction
        // holds.
        holder.btnConstruction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try
                {
                    String straction2="Construction";
                    PIurl="https://activity-host.example/ActivityManager/"+"CRtoPDF.php?action=";
                    PIurl=PIurl+straction2;
                    String Param3 = URLEncoder.encode(mValues.get(position).misodocno, "UTF-8");
                    PIurl=PIurl +"&isodocno="+Param3;
                    PIurl=PIurl.replace("+","%20");
                    new CreatePDF().execute();
                }
                catch (Exception e)
                {
                    Toast.makeText(view.getContext(), "Wrong Entry (URL)...", Toast.LENGTH_SHORT).show();
                }

            }
        });
        // Same request pattern as above with the "Stock" action.
        holder.btnStock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try
                {
                    String straction3="Stock";
                    PIurl="https://activity-host.example/ActivityManager/"+"CRtoPDF.php?action=";
                    PIurl=PIurl+straction3;
                    String Param3 = URLEncoder.encode(mValues.get(position).misodocno, "UTF-8");
                    PIurl=PIurl +"&isodocno="+Param3;
                    PIurl=PIurl.replace("+","%20");
                    new CreatePDF().execute();
                }
                catch (Exception e)
                {
                    Toast.makeText(view.getContext(), "Wrong Entry (URL)...", Toast.LENGTH_SHORT).show();
                }

            }
        });
        // Opens a chooser dialog. The PDF option requests the link at once; the mail option first
        // asks for an e-mail address.
        holder.btnDigital.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v1) {
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                alertDialog.setTitle("Send Digital Image Link via...");
                // The window's content is replaced only after show(), and the buttons are then
                // looked up on that window rather than on an inflated view.
                alertDialog.show();
                final Window window = alertDialog.getWindow();
                window.setContentView(R.layout.digitalsamplevia);
                ImageButton btnpdf = (ImageButton) window.findViewById(R.id.pdf);
                ImageButton btnmail = (ImageButton) window.findViewById(R.id.email);
                btnpdf.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {


                        // Mode is set before the task starts because GetDigitalLink.onPostExecute
                        // checks it to decide between opening the link and only showing a toast.
                        DigitalLinkas="PDF";
                        // The document number is appended here as it stands, without URL encoding.
                        Digiurl = "https://activity-host.example/ActivityManager/"+"GenerateDigitalSamples5.3.php?Action="+DigitalLinkas+"&ActivityNo="+ mValues.get(position).misodocno;
                        new GetDigitalLink().execute();
                        alertDialog.dismiss();
                    }
                });
                btnmail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Mail mode: the reply is shown only as a toast; no link is opened.
                        DigitalLinkas="Mail";
                        alertDialog.dismiss();
                        final AlertDialog alertConfirmMailID = new AlertDialog.Builder(context).create();
                        alertConfirmMailID.setTitle("Email ID");
                        alertConfirmMailID.show();
                        final Window window = alertConfirmMailID.getWindow();
                        window.setContentView(R.layout.digitalsamplesemail);
                        // Allow the soft keyboard for the e-mail field
                        alertConfirmMailID.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                        ImageButton btnmailsend = (ImageButton) window.findViewById(R.id.mailsend);
                        final EditText txtEmail = (EditText) window.findViewById(R.id.txtEmail);
                        // Prefilled with the item's e-mail address; the user can change it before
                        // sending.
                        txtEmail.setText(mValues.get(position).memail);
                        btnmailsend.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Digiurl = "https://activity-host.example/ActivityManager/"+"GenerateDigitalSamples5.3.php?Action="+DigitalLinkas+"&ActivityNo="+ mValues.get(position).misodocno+"&email="+Uri.encode(txtEmail.getText().toString());
                                new GetDigitalLink().execute();
                                alertConfirmMailID.dismiss();
                            }
                        });
                        // Discard closes the dialog without sending a request.
                        ImageButton btnDiscard = (ImageButton) window.findViewById(R.id.maildiscard);
                        btnDiscard.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                alertConfirmMailID.dismiss();
                            }
                        });

                    }
                });
            }
        });
        // Asks for confirmation before the server is told to send the mail.
        holder.btnMail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                //set properties for dialog
                builder.setTitle("Activity Manager");
                builder.setIcon(R.mipmap.ic_launcher);
                //set message for dialog
                builder.setMessage("Sure to Send Mail?");
                //set positive button
                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Rebuilt with DeviceID and the document number at confirm time, since
                        // SendMail reads mailurl when it runs.
                        mailurl="https://activity-host.example/ActivityManager/"+mValues.get(position).PHPPage+"?flag=ConsMail&deviceid="+DeviceID+"&isodocno="+ mValues.get(position).misodocno;
                        Log.d("Send Mail URL:",mailurl);
                        new SendMail().execute();
                    }
                });
                //set negative button
                builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });


                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        });

        holder.btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // medit "2" marks a record that cannot be deleted, even though the button is
                // visible.
                if(mValues.get(position).medit.equals("2"))
                {
                    Toast.makeText(view.getContext(), "You cannot Delete", Toast.LENGTH_SHORT).show();
                }
                else
                {
                    // Preset to "1" so a reply with no usable rows leaves it non-zero, and
                    // deleteActivity then removes nothing.
                    delFlag="1";
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    //set properties for dialog
                    builder.setTitle("Activity Manager");
                    builder.setIcon(R.mipmap.ic_launcher);
                    //set message for dialog
                    builder.setMessage("Sure to Delete?");
                    //set positive button
                    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // position is the value captured when this row was last bound. It is
                            // stored with the holder so the task can remove the matching entry
                            // after the reply.
                            delPosition=position;
                            delurl="https://activity-host.example/ActivityManager/"+mValues.get(position).PHPPage+"?flag=deleteActivity&deviceid="+DeviceID+"&isodocno="+ mValues.get(position).misodocno;
                            Log.d("Del URL:",delurl);
                            delholder=holder;
                            new deleteActivity().execute();
                        }
                    });
                    //set negative button
                    builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }
            }
        });
        holder.btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // medit "2" blocks editing the same way it blocks deletion.
                if(mValues.get(position).medit.equals("2"))
                {
                    Toast.makeText(view.getContext(), "You cannot Edit", Toast.LENGTH_SHORT).show();
                }
                else
                {
                    // The target fragment receives "EditActivity" = "1" and the document number,
                    // so it opens the record for editing.
                    Bundle bundle = new Bundle();
                    bundle.putString("EditActivity", "1");
                    bundle.putString("IsoDocNo", mValues.get(position).misodocno);
                    Fragment FragmentName;
                    // This cast needs the adapter's context to be an AppCompatActivity.
                    AppCompatActivity activity = (AppCompatActivity) context;
                    // mevt "0" opens RecordActivity; any other value opens Exhibition.
                    if(mValues.get(position).mevt.equals("0"))
                    {
                        FragmentName =new RecordActivity();
                    }
                    else
                    {
                        FragmentName =new Exhibition();
                    }

                    FragmentName.setArguments(bundle);
                    // Replaces whatever fragment is in flContent. commit() schedules the
                    // transaction rather than running it at once.
                    activity.getSupportFragmentManager().beginTransaction().replace(R.id.flContent,FragmentName).commit();
                }


            }
        });

    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Caches the row's text, image and button views so binding does not search the layout each
     * time.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mMDate;
        public final TextView mParty;
        public final TextView mPurpose;
        public final ImageView imMode;
        public final TextView mAgenda;
        public final TextView mIsoDocNo;
        public final ImageButton btnDelete,btnEdit,btnView,btnConstruction,btnStock,btnMail,btnDigital;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mMDate = (TextView) view.findViewById(R.id.txtMDate);
            mParty = (TextView) view.findViewById(R.id.txtParty);
            mPurpose = (TextView) view.findViewById(R.id.txtPurpose);
            imMode = (ImageView) view.findViewById(R.id.imgMode);
            mAgenda = (TextView) view.findViewById(R.id.txtAgenda);
            mIsoDocNo = (TextView) view.findViewById(R.id.txtIsoDocNo);
            btnDelete= (ImageButton) view.findViewById(R.id.btnDelete);
            btnEdit= (ImageButton) view.findViewById(R.id.btnEdit);
            btnView= (ImageButton) view.findViewById(R.id.btnView);
            btnConstruction= (ImageButton) view.findViewById(R.id.btnConstruction);
            btnStock= (ImageButton) view.findViewById(R.id.btnStock);
            btnMail= (ImageButton) view.findViewById(R.id.btnMail);
            btnDigital= (ImageButton) view.findViewById(R.id.btnDigital);
        }

        @Override
        public String toString() {
            // Adds the agenda text to the default description, which helps when logging holders.
            return super.toString() + " '" + mAgenda.getText() + "'";
        }
    }



    /**
     * Sends the delete request and, on a server "err" of "0", removes the row from both lists.
     */
    private class deleteActivity extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d("forEditing  : ", delurl);
            // Reset so a reply with an empty "MM" array shows "Clear" rather than an old message.
            ErrMsg="Clear";
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            ServiceHandler sh = new ServiceHandler();
            try
            {
                String jsonStr = sh.makeServiceCall(delurl, ServiceHandler.GET);
                if (jsonStr != null) {
                    try {
                        JSONObject jsonObj = new JSONObject(jsonStr);
                        // Each element overwrites delFlag and ErrMsg, so the last element of the
                        // array decides the outcome.
                        MM = jsonObj.getJSONArray("MM");
                        for (int i = 0; i <  MM.length(); i++)
                        {
                            JSONObject c =  MM.getJSONObject(i);
                            delFlag=c.getString("err");
                            ErrMsg=c.getString("msg");
                        }
                    } catch (final JSONException e) {
                        // Unparseable JSON leaves delFlag at its preset value, so no row is
                        // removed.
                        ErrMsg = "Error 1: " + e.getMessage();
                    }
                }
                else
                {
                    ErrMsg = "Check Internet Connection";
                }
            }

            catch (Exception ex) {
                ErrMsg = "Error 2: " + ex.getMessage();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The toast appears whatever the outcome; only the row removal below depends on
            // delFlag.
            Toast.makeText(context.getApplicationContext(),ErrMsg, Toast.LENGTH_SHORT).show();
            super.onPostExecute(result);
            // Example: the reply {"MM":[{"err":"0","msg":"Deleted"}]} shows "Deleted" and removes
            // the row. An "err" of "1" only shows the message.
            if (delFlag.equals("0")) {
                // remove(int) returns the removed item, which is then removed from
                // ViewActivity.ActivityList by object equality.
                ViewActivity.ActivityList.remove(mValues.remove(delPosition));
                notifyItemRemoved(delPosition);
                // Rebinds the rows from the removed position on, so their listeners capture their
                // new shifted positions.
                notifyItemRangeChanged(delPosition, mValues.size());
                // Hides the stored holder's view at once; onBindViewHolder makes it visible again
                // when it is reused.
                delholder.itemView.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Asks the server to generate a report PDF for PIurl, then opens or downloads the file it
     * names.
     */
    private class CreatePDF extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            prgDialog = new ProgressDialog(context);
            prgDialog.setCancelable(false);
            prgDialog.setMessage("Loading... ");
            prgDialog.show();
            Log.d("PI URL ", PIurl);
            // Cleared first so an empty name in onPostExecute means no file name came back.
            PdfName="";
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            ServiceHandler sh = new ServiceHandler();
            try
            {
                String jsonStr = sh.makeServiceCall(PIurl, ServiceHandler.GET);
                if (jsonStr != null) {

                    try {

                        JSONObject jsonObj = new JSONObject(jsonStr);
                        // The reply's "PDF" value is the report file name. ErrMsg copies it so the
                        // toast path has something to show.
                        PdfName = jsonObj.getString("PDF");
                        ErrMsg=PdfName;
                    } catch (final JSONException e) {
                        ErrMsg = "Error 1: " + e.getMessage();
                    }
                }
                else
                {
                    ErrMsg = "Check Internet Connection";
                }
            }

            catch (Exception ex) {
                ErrMsg = "Error 2: " + ex.getMessage();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Built even on failure, but used only when PdfName is non-empty.
            url="https://activity-host.example/ActivityManager/"+"report/"+PdfName;
            prgDialog.dismiss();
            // An empty name means the request, the parse or the "PDF" key failed, so only the
            // error message is shown.
            if (PdfName.equals("")) {
                Toast.makeText(context.getApplicationContext(), ErrMsg, Toast.LENGTH_SHORT).show();
            }
            else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                new Thread(new Runnable() {
                    public void run() {
                        downloadFile(url);
                    }
                }).start();
            }
            else
            {
                Intent intent = new Intent();
                intent.setDataAndType(Uri.parse(url), "application/pdf");
                context.startActivity(intent);
            }


        }
    }






    /**
     * Runs on a worker thread. Errors are reported through runOnUiThread, which needs the
     * adapter's context to be an AppCompatActivity.
     */
    public void downloadFile(String d) {
        // The file name is fixed, so each download overwrites DCIM/ActivityManager/Proforma.pdf.
        String outputFile="Proforma";
        try {

            URL u = new URL(d);
            HttpURLConnection c = (HttpURLConnection) u.openConnection();
            c.setRequestMethod("GET");
            c.connect();
            Log.d("downloadFile", "1");

            // Public DCIM subfolder; mkdirs creates any missing parent folders.
            File f = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM + "/ActivityManager/");

            if (!f.exists()) {
                f.mkdirs();
            }
            File file = new File(f, outputFile + ".pdf");
            try {
                // A failure here is only logged; the FileOutputStream below then tries to create
                // or open the file itself.
                file.createNewFile();
            } catch (Exception e) {
                Log.e("Constraints", "Failed to open ", e);
            }
            // try-with-resources closes both streams, and the finally block then releases the HTTP
            // connection.
            try (FileOutputStream fos = new FileOutputStream(file);
                 InputStream is = c.getInputStream()) {
                // Reads in blocks of up to 1 MiB. A 2.5 MiB body is written as 1 MiB, 1 MiB and
                // 0.5 MiB, or in smaller pieces if read returns less.
                byte[] buffer = new byte[1024 * 1024];
                int len1 = 0;
                Log.d("downloadFile", "5");
                while ((len1 = is.read(buffer)) > 0) {
                    fos.write(buffer, 0, len1);
                }
            } finally {
                c.disconnect();
            }
            Log.d("downloadFile", file.toString());

            // Opens the saved copy only after the streams are closed and fully written.
            OpenPDF(file);
        } catch (MalformedURLException e) {
            ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context.getApplicationContext(), "Some error occured.", Toast.LENGTH_SHORT).show();
                }
            });

        } catch (IOException e) {
            ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context.getApplicationContext(), "Some error occured.", Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception e) {
            ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context.getApplicationContext(), "Failed to download PDF. Please check your internet connection.", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    private void OpenPDF(File file)
    {
        // Views the downloaded file through a file Uri with the PDF MIME type.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "application/pdf");
        context.startActivity(intent);
    }

    /**
     * Shares the file through FileProvider, so the authority string must match a provider declared
     * with that authority.
     */
    private void Share(File file)
    {
        Uri uri = FileProvider.getUriForFile(context, "com.obrora.sudarshana.activitymanager.provider", file);
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.setType("application/pdf");
        share.putExtra(Intent.EXTRA_STREAM, uri);
        context.startActivity(Intent.createChooser(share, "Share using..."));
    }

    /**
     * Requests a digital-sample link. In PDF mode the returned link is opened or downloaded; in
     * Mail mode only the server's message is shown.
     */
    private class GetDigitalLink extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d("Link URL  : ", Digiurl);
            ErrMsg="Clear";
            prgDialog = new ProgressDialog(context);
            prgDialog.setCancelable(false);
            prgDialog.setMessage("Processing... ");
            prgDialog.show();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Preset to "1" so only an explicit "0" from the server counts as success.
            errFlag="1";
            ServiceHandler sh = new ServiceHandler();
            try
            {
                String jsonStr = sh.makeServiceCall(Digiurl, ServiceHandler.GET);
                if (jsonStr != null) {
                    try {
                        JSONObject jsonObj = new JSONObject(jsonStr);
                        // This reply uses the "Msg" array key, not "MM"; the last element's err
                        // and msg win.
                        MM = jsonObj.getJSONArray("Msg");
                        for (int i = 0; i <  MM.length(); i++)
                        {
                            JSONObject c =  MM.getJSONObject(i);
                            errFlag=c.getString("err");
                            ErrMsg=c.getString("msg");
                        }
                    } catch (final JSONException e) {
                        ErrMsg = "Error 1: " + e.getMessage();
                    }
                }
                else
                {
                    ErrMsg = "Check Internet Connection";
                }
            }

            catch (Exception ex) {
                ErrMsg = "Error 2: " + ex.getMessage();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            prgDialog.dismiss();
            super.onPostExecute(result);
            // DigitalLinkas was set by the button that started this task, so it identifies the
            // request mode.
            if(DigitalLinkas.equals("Mail"))
            {
                Toast.makeText(context.getApplicationContext(), ErrMsg, Toast.LENGTH_SHORT).show();
            }
            else
            {

                if (DigitalLinkas.equals("PDF"))
                {
                    if ("0".equals(errFlag)) {
                        // On success the server's "msg" field carries the PDF address itself.
                        url=ErrMsg;

                        // Same version split as in CreatePDF: a local download on API 21 or lower,
                        // otherwise the remote address goes to a PDF viewer.
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                            new Thread(new Runnable() {
                                public void run() {
                                    downloadFile(url);
                                }
                            }).start();
                        }
                        else
                        {
                            Intent intent = new Intent();
                            intent.setDataAndType(Uri.parse(url), "application/pdf");
                            context.startActivity(intent);
                        }
                    }
                    else {
                        // A non-zero errFlag, or a failure before any row was parsed, shows the
                        // message instead.
                        Toast.makeText(context.getApplicationContext(), ErrMsg, Toast.LENGTH_SHORT).show();

                    }

                }

            }

        }
    }

    /**
     * Asks the server to send the consignment mail for one record and reports the reply.
     */
    private class SendMail extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            prgDialog = new ProgressDialog(context);
            prgDialog.setCancelable(false);
            prgDialog.setMessage("Loading... ");
            prgDialog.show();
            Log.d("Mail URL  : ", mailurl);
            // Reset so an empty "MM" array shows "Clear" as the result.
            ErrMsg="Clear";
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            ServiceHandler sh = new ServiceHandler();
            try
            {
                String jsonStr = sh.makeServiceCall(mailurl, ServiceHandler.GET);
                if (jsonStr != null) {
                    try {
                        JSONObject jsonObj = new JSONObject(jsonStr);
                        MM = jsonObj.getJSONArray("MM");
                        for (int i = 0; i <  MM.length(); i++)
                        {
                            JSONObject c =  MM.getJSONObject(i);
                            // Writes the reply's err into delFlag, the same field the delete flow
                            // uses, and nothing here reads it afterwards.
                            delFlag=c.getString("err");
                            ErrMsg=c.getString("msg");
                        }
                    } catch (final JSONException e) {
                        ErrMsg = "Error 1: " + e.getMessage();
                    }
                }
                else
                {
                    ErrMsg = "Check Internet Connection";
                }
            }

            catch (Exception ex) {
                ErrMsg = "Error 2: " + ex.getMessage();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The reply message, or the error text, is the only feedback this task gives.
            Toast.makeText(context.getApplicationContext(),ErrMsg, Toast.LENGTH_SHORT).show();
            super.onPostExecute(result);
        }
    }
}
