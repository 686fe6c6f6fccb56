/*
 * Binds a list of task items into RecyclerView rows and wires each row's edit and delete buttons.
 * Each row shows the date, purpose, party, document number and agenda, plus an icon chosen by
 * mode. Edit swaps the content frame for a TaskPlanning fragment that carries the row's document
 * number. Delete asks for confirmation, then stores the row's position, holder and request URL in
 * adapter fields and starts deleteTask. That task fills the shared delFlag and ErrMsg fields from
 * the server reply, and when it finishes it removes the row only if the reply's err is "0".
 */
package com.obrora.sudarshana.activitymanager;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewTaskAdapter extends RecyclerView.Adapter<ViewTaskAdapter.ViewHolder> {

    private final List<ViewTaskItemContent.TaskItem> mValues;
    private final ViewTask.TaskListListener mListener;


    Context context;
    String DeviceID, ErrMsg, errFlag, delFlag;
    private String url, delurl;

    ProgressDialog prgDialog;

    JSONArray MM = null;

    public ViewTaskAdapter(List<ViewTaskItemContent.TaskItem> items, ViewTask.TaskListListener listener,Context mContext) {
        mValues = items;
        mListener = listener;
        context=mContext;
        // The application context must be a Globals instance, otherwise this cast throws
        // ClassCastException.
        DeviceID=((Globals) mContext.getApplicationContext()).getDeviceID();

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_viewtaskitem, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        // This bind-time value is replaced in the Yes handler before deleteTask runs, so the task
        // never uses it as built here.
        delurl ="https://tasks.example/ActivityManager/"+ mValues.get(position).PHPPage+"?flag=deleteTask&deviceid=";
        // A recycled holder may have been hidden by a completed delete, so each bind makes the row
        // visible again.
        holder.itemView.setVisibility(View.VISIBLE);
        holder.mMDate.setText(mValues.get(position).mdate);
        holder.mPurpose.setText(mValues.get(position).mpurpose);
        // Only "DIRECT", "PHONE" and "EMAIL" set an icon; any other mode leaves whatever image the
        // recycled view last showed.
        if (mValues.get(position).mmode.equals("DIRECT")) {
            holder.imMode.setImageResource(R.drawable.ic_account_circle);
        } else {
            if (mValues.get(position).mmode.equals("PHONE")) {
                holder.imMode.setImageResource(R.drawable.ic_phone_black);
            } else if (mValues.get(position).mmode.equals("EMAIL")) {
                holder.imMode.setImageResource(R.drawable.ic_mail_black);
            }
        }
        holder.mParty.setText(mValues.get(position).mparty);
        holder.mIsoDocNo.setText(mValues.get(position).misodocno);
        holder.mAgenda.setText(mValues.get(position).magenda);

        // An medit of "0" hides both buttons. Any other value shows them, but for "2" the click
        // handlers only show a refusal toast.
        if (mValues.get(position).medit.equals("0")) {
            holder.btnEdit.setVisibility(View.GONE);
            holder.btnDelete.setVisibility(View.GONE);
        } else {
            holder.btnEdit.setVisibility(View.VISIBLE);
            holder.btnDelete.setVisibility(View.VISIBLE);
        }


        holder.btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                if (mValues.get(position).medit.equals("2")) {
                    Toast.makeText(v.getContext(), "You cannot Delete", Toast.LENGTH_SHORT).show();
                } else {
                    // Preset to "1" so the row is kept if the reply carries no err entry;
                    // onPostExecute removes the row only when delFlag ends up "0".
                    delFlag = "1";

                    final AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                    alertDialog.setTitle("Activity Manager");
                    alertDialog.setIcon(R.mipmap.ic_launcher);
                    alertDialog.setMessage("Sure to Delete?");
                    alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // deleteTask reads the position and holder from adapter fields, so a
                            // second delete confirmed before the first finishes overwrites them.
                            delPosition = position;
                            // For example, PHPPage "p.php", device "D1" and document "ISO5" give
                            // .../ActivityManager/p.php?flag=deleteTask&deviceid=D1&isodocno=ISO5.
                            delurl = "https://tasks.example/ActivityManager/"+ mValues.get(position).PHPPage+"?flag=deleteTask&deviceid=" + DeviceID + "&isodocno=" + mValues.get(position).misodocno;
                            Log.d("Del URL:", delurl);

                            delholder = holder;
                            new deleteTask().execute();

                        }
                    });
                    alertDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertDialog.create().show();
                }
            }
        });

        holder.btnEdit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (mValues.get(position).medit.equals("2")) {
                    Toast.makeText(v.getContext(), "You cannot Edit", Toast.LENGTH_SHORT).show();
                } else {

                    // The edit flag "1" and the row's document number go to TaskPlanning as its
                    // fragment arguments.
                    Bundle bundle = new Bundle();
                    bundle.putString("EditTask", "1");
                    bundle.putString("IsoDocNo", mValues.get(position).misodocno);

                    final Fragment mFrag;
                    FragmentManager fragmentManager;

                    mFrag = new TaskPlanning();
                    mFrag.setArguments(bundle);

                    // The context must be an AppCompatActivity. The transaction replaces whatever
                    // is in flContent and adds nothing to the back stack.
                    fragmentManager = ((AppCompatActivity) context).getSupportFragmentManager();

                    fragmentManager.beginTransaction()
                            .replace(R.id.flContent, mFrag)
                            .commit();

                }


            }

        });

    }


    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * The row index that deleteTask removes, set just before the task starts.
     */
    int delPosition = 0;

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mMDate;
        public final TextView mPurpose;
        public final ImageView imMode;
        public final TextView mParty;
        public final TextView mIsoDocNo;
        public final TextView mAgenda;
        public final ImageButton btnEdit;
        public final ImageButton btnDelete;

        public ViewHolder(View view) {
            super(view);
            Log.d("ViewTaskAdapter : ", "!");
            mView = view;
            mMDate = view.findViewById(R.id.txttMDate);
            mParty = view.findViewById(R.id.txttParty);
            mPurpose = view.findViewById(R.id.txttPurpose);
            imMode = view.findViewById(R.id.imgtMode);
            mAgenda = view.findViewById(R.id.txttAgenda);
            mIsoDocNo = view.findViewById(R.id.txttIsoDocNo);
            btnDelete = view.findViewById(R.id.btntDelete);
            btnEdit = view.findViewById(R.id.btntEdit);
            Log.d("ViewTaskAdapter : ", "2");
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mAgenda.getText() + "'";
        }
    }

    /**
     * The holder whose view deleteTask hides after a successful removal.
     */
    ViewHolder delholder;

    /**
     * Sends the delete request built in delurl off the main thread, then updates the list on the
     * main thread according to the reply.
     */
    private class deleteTask extends AsyncTask<Void, Void, Void> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d("forEditing  : ", delurl);
            // Reset on each run. It keeps "Clear" only when the reply parses but its MM array is
            // empty.
            ErrMsg = "Clear";

        }

        @Override
        protected Void doInBackground(Void... arg0) {

            // Creating service handler class instance
            ServiceHandler sh = new ServiceHandler();

            try {

                // Making a request to url and getting response
                String jsonStr = sh.makeServiceCall(delurl, ServiceHandler.GET);

                // A null response is reported as a connectivity problem rather than as a parse
                // error.
                if (jsonStr != null) {
                    try {
                        JSONObject jsonObj = new JSONObject(jsonStr);

                        // Getting JSON Array node
                        MM = jsonObj.getJSONArray("MM");

                        // Every entry overwrites delFlag and ErrMsg, so the last entry in MM
                        // decides the outcome.
                        for (int i = 0; i < MM.length(); i++) {
                            JSONObject jObject = MM.getJSONObject(i);
                            delFlag = jObject.getString("err");
                            ErrMsg = jObject.getString("msg");
                        }

                    } catch (final JSONException e) {

                        // JSON errors, such as a missing MM, err or msg, are prefixed "Error 1".
                        // Any other exception from the call is prefixed "Error 2".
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

            // The message is shown whatever the outcome, including the placeholder "Clear".
            Toast.makeText(context.getApplicationContext(), ErrMsg, Toast.LENGTH_SHORT).show();
            super.onPostExecute(result);

            if (delFlag.equals("0")) {
                mValues.remove(delPosition);

                // The range-changed call makes the rows from delPosition onward rebind, so their
                // click handlers capture their shifted positions.
                notifyItemRemoved(delPosition);
                notifyItemRangeChanged(delPosition, mValues.size());

                // Hides the removed row's view at once; the next bind of this holder makes it
                // visible again.
                delholder.itemView.setVisibility(View.GONE);

            }
        }

    }

}
