/*
 * Loads the device's task records from a web service and lists them in a RecyclerView over the
 * static TaskList. onCreateView reads the page, commodity and device id from the application
 * object, builds the request address and starts ViewTasks. It then binds the list to a
 * ViewTaskAdapter. ViewTasks clears TaskList on the UI thread and parses the reply in the
 * background. Back on the UI thread it appends the items, refreshes the adapter and shows any
 * error as a short toast.
 */
package com.obrora.sudarshana.activitymanager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewTask extends Fragment {
    private ViewTaskAdapter mAdapter;
    private TaskListListener mListener;
    private RecyclerView recyclerView;
    /**
     * Static, so the loaded tasks are shared by every instance and outlive the fragment; only the
     * UI-thread callbacks of ViewTasks change it.
     */
    public static final List<ViewTaskItemContent.TaskItem> TaskList = new ArrayList<>();
    /**
     * Scratch fields overwritten for each parsed entry; err holds the message shown after a load,
     * and an empty value means success.
     */
    String mdate,mparty,magenda,mpurpose,mmode,misodocno,medit,mview,err,Version;
    private String Commodity,PHPPage;
    String User,DeviceID;
    private String baseurl;
    String url;
    Context vcontext;
    JSONArray JMsg = null;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_viewactivitylist, container, false);
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("  Task View");
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setIcon(R.drawable.ic_minutesview);
        // Throws ClassCastException unless the application class is Globals.
        Globals g = ((Globals) getActivity().getApplicationContext());
        DeviceID = g.getDeviceID();
        User =g.getUserName();
        PHPPage=g.getPHPPage();
        Commodity=g.getCommodity();
        Version=g.getVersion();
        // Same address shape as the activity view but with the getTasks flag; DeviceID is appended
        // next.
        baseurl ="https://server.example/ActivityManager/" + PHPPage + "?flag=getTasks&comm=" + Commodity +"&deviceid=";
        url=baseurl+DeviceID;
        // onPostExecute is posted to the main thread and runs only after this method returns, by
        // which time mAdapter below is assigned.
        new ViewTasks().execute();
        Log.d("Msg:","Sent Messages");
        recyclerView = (RecyclerView) view.findViewById(R.id.list);
        final LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(mLayoutManager);
        vcontext=getContext();
        mAdapter = new ViewTaskAdapter(TaskList, mListener,vcontext);
        recyclerView.setAdapter(mAdapter);
        return view;
    }
    //When back button is pressed
    public void onBackPressed(){
        // Only the buttons can close this dialog; Yes forwards the back press to the host
        // activity.
        new AlertDialog.Builder(getActivity())
                .setTitle(getActivity().getTitle())
                .setIcon(R.mipmap.ic_launcher)
                .setMessage("Are you sure want to exit?")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        getActivity().onBackPressed();
                    }
                })
                .setNegativeButton("No", null)
                .create()
                .show();
    }

    /**
     * Runs onPreExecute, doInBackground and onPostExecute in that order; only the first and last,
     * on the UI thread, modify TaskList.
     */
    private class ViewTasks extends AsyncTask<Void, Void, Void> {
        /**
         * Collects parsed tasks off the UI thread, so the shared list is changed only on the UI
         * thread.
         */
        final List<ViewTaskItemContent.TaskItem> items = new ArrayList<>();
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Empties TaskList from the last index down before the new load.
            for(int i=TaskList.size()-1;i>=0;i--){
                TaskList.remove(i);
            }
            err="";
            Log.d("URL", url);
        }
        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                ServiceHandler sh = new ServiceHandler();
                String jsonStr = sh.makeServiceCall(url, ServiceHandler.GET);
                // A null reply is reported as a connection problem.
                if (jsonStr != null) {
                    try {
                        Log.d("Party : ", "!");
                        JSONObject jsonObj = new JSONObject(jsonStr);
                        JMsg = jsonObj.getJSONArray("Msg");
                        Log.d("Party : ", "2");

                        // Each entry needs the seven keys read below. A missing key throws
                        // JSONException and ends the loop, so tasks parsed before it are still
                        // listed along with the error toast.
                        for (int i = 0; i < JMsg.length(); i++) {
                            Log.d("Party : ", "3");
                            JSONObject entry = JMsg.getJSONObject(i);
                            Log.d("Party : ", "4");

                            mdate = entry.getString("mdate");
                            mparty = entry.getString("party");
                            magenda = entry.getString("agenda");
                            mpurpose = entry.getString("pur");
                            mmode = entry.getString("mode");
                            misodocno=entry.getString("isodocno");
                            medit = entry.getString("edit");
                            ViewTaskItemContent.TaskItem item=new ViewTaskItemContent.TaskItem(mdate, mparty, magenda, mmode, mpurpose, misodocno, medit,mview,PHPPage);
                            items.add(item);
                            Log.d("agenda : ", magenda);
                        }
                        Log.d("Msg 1 : ", "a");
                    } catch (JSONException e) {
                        Log.d("Msg 1 : ", e.getMessage());
                        err="Error : " + e.getMessage();
                    }
                } else {
                    Log.d("Msg 1 : ", "b");
                    err="Check Internet Connection";

                }
                Log.d("Msg 1 : ", "c");
            } catch (Exception e){
                Log.d("Msg 1 : ", e.getMessage());
                err="Error : " + e.getMessage();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Log.d("onPostExecute ", "a");
            super.onPostExecute(result);
            // Appends on the UI thread whatever was parsed, even after an error.
            TaskList.addAll(items);
            mAdapter.notifyDataSetChanged();
            // err was reset in onPreExecute, so a toast appears only for a failure in this load.
            if (!err.equals("")) {
                Toast.makeText(vcontext.getApplicationContext(), err, Toast.LENGTH_SHORT).show();
            }
            Log.d("onPostExecute ", "b");
        }
    }

    /**
     * Callback taking one TaskItem; the fragment passes its mListener to the adapter.
     */
    public interface TaskListListener {
        void onList(ViewTaskItemContent.TaskItem item);
    }
}
