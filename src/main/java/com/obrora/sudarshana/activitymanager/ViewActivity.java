/*
 * Loads the device's activity records from a web service and lists them in a RecyclerView, with a
 * live text filter in the action bar. onCreateView reads the page, commodity and device id from
 * the application object, builds the request address and starts ViewActivities. It then binds the
 * list to an adapter over the static ActivityList. The task empties that list on the UI thread,
 * parses the reply in the background, and then appends the items and refreshes the adapter on the
 * UI thread.
 */
package com.obrora.sudarshana.activitymanager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewActivity extends Fragment {
    private ViewAdapter mAdapter;
    private ListListener mListener;
    private RecyclerView recyclerView;
    /**
     * Static, so the loaded records are shared by every instance of this fragment and outlive it;
     * only the UI-thread callbacks of ViewActivities change it.
     */
    public static final List<ViewItemContent.ActivityItem> ActivityList = new ArrayList<>();
    /**
     * Scratch fields overwritten for each parsed JSON entry; err holds the single message shown
     * after a load, and an empty value means success.
     */
    String mdate,mparty,magenda,mpurpose,mmode,mtime,misodocno,medit,mview,mevt,mmail,err,Version,ds,email;
    private String Commodity,PHPPage;
    String User,DeviceID;
    private String baseurl;
    String url;
    Context vcontext;
    private SearchView searchView = null;
    private SearchView.OnQueryTextListener queryTextListener;
    private Paint p = new Paint();
    JSONArray ActivityMsg = null;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_viewactivitylist, container, false);
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("  Activity View");
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setIcon(R.drawable.ic_minutesview);
        // Throws ClassCastException unless the application class is Globals.
        Globals g = ((Globals) getActivity().getApplicationContext());
        DeviceID = g.getDeviceID();
        User =g.getUserName();
        PHPPage=g.getPHPPage();
        Commodity=g.getCommodity();
        Version=g.getVersion();
        // url is this prefix followed by DeviceID; PHPPage picks the server page and Commodity the
        // commodity filter.
        baseurl ="https://server.example/ActivityManager/" + PHPPage + "?flag=getActivities&comm=" + Commodity+"&deviceid=";
        url=baseurl+DeviceID;
        // execute runs onPreExecute at once on this thread, but onPostExecute is posted to the
        // main thread and cannot run until this method returns, so mAdapter is assigned before the
        // task calls notifyDataSetChanged.
        new ViewActivities().execute();
        Log.d("Msg:","Sent Messages");
        recyclerView = (RecyclerView) view.findViewById(R.id.list);
        final LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(mLayoutManager);
        vcontext=getContext();
        mAdapter = new ViewAdapter(ActivityList, mListener,vcontext);
        recyclerView.setAdapter(mAdapter);
        return view;
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Drops items the host activity already put in the menu, so only the entries of
        // R.menu.main show.
        menu.clear();
        inflater.inflate(R.menu.main, menu);
        final MenuItem searchItem = menu.findItem(R.id.action_search);
        MenuItemCompat.setShowAsAction(searchItem, MenuItem.SHOW_AS_ACTION_ALWAYS |
                MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        SearchView searchView= (SearchView) MenuItemCompat.getActionView(searchItem);
        MenuItemCompat.setActionView(searchItem,searchView );
        // Filters the list by the typed text
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                Log.d("Search : ","Text Submit");
                return false;
            }

            @Override
            public boolean onQueryTextChange(String searchText) {
                List tmp;
                searchText=searchText.toLowerCase();
                tmp = new ArrayList();
                Log.d("Search : ", String.valueOf(ActivityList.size()));
                for (int i = 0; i < ActivityList.size(); i++) {
                    String mmsearchstring=ActivityList.get(i).reqsearchstring.toLowerCase();
                    if (mmsearchstring.contains(searchText)) {
                        tmp.add(ActivityList.get(i));
                        Log.d("Search : ", mmsearchstring);
                    }
                }
                // A new adapter over the matches replaces the current one, so only the filtered
                // items show until the next change.
                mAdapter=new ViewAdapter(tmp, mListener, vcontext);
                recyclerView.setAdapter(mAdapter);
                mAdapter.notifyDataSetChanged();
                return false;
            }
        });
    }
    /**
     * Shows Msg in a long snackbar on the activity's content view, with amber, all-caps text.
     */
    public void showSnackbar(String Msg) {
        Snackbar snackbar = Snackbar
                .make(getActivity().findViewById(android.R.id.content), Msg, Snackbar.LENGTH_LONG);
        snackbar.show();
        View snackbarView = snackbar.getView();
        TextView textView = (TextView)snackbarView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.rgb(255, 193, 7));//Amber
        textView.setAllCaps(true);
        snackbar.show();
    }
    //When back button is pressed
    public void onBackPressed(){
        // setCancelable(false) lets only the buttons close the dialog; Yes forwards the back press
        // to the host activity, and No just dismisses.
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
     * Its callbacks run in the order onPreExecute, doInBackground, onPostExecute; only the first
     * and last, both on the UI thread, touch ActivityList.
     */
    private class ViewActivities extends AsyncTask<Void, Void, Void> {
        final List<ViewItemContent.ActivityItem> items = new ArrayList<>();
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Removes entries from the last index down, leaving the list empty before the new
            // load.
            for(int i=ActivityList.size()-1;i>=0;i--){
                ActivityList.remove(i);
            }
            err="";
            Log.d("URL", url);
        }
        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                ServiceHandler sh = new ServiceHandler();
                String jsonStr = sh.makeServiceCall(url, ServiceHandler.GET);
                if (jsonStr != null) {
                    try {
                        Log.d("Party : ", "!");
                        JSONObject jsonObj = new JSONObject(jsonStr);
                        ActivityMsg = jsonObj.getJSONArray("Msg");
                        Log.d("Party : ", "2");
                        // Each entry must carry all thirteen keys read below. A missing key throws
                        // JSONException and ends the loop, so entries parsed before it are still
                        // listed alongside the error toast.
                        for (int i = 0; i < ActivityMsg.length(); i++) {
                            Log.d("Party : ", "3");
                            JSONObject entry = ActivityMsg.getJSONObject(i);
                            Log.d("Party : ", "4");

                            mdate = entry.getString("mdate");
                            mparty = entry.getString("party");
                            magenda = entry.getString("agenda");
                            mpurpose = entry.getString("pur");
                            mmode = entry.getString("mode");
                            mtime = entry.getString("mtime");
                            misodocno=entry.getString("isodocno");
                            medit = entry.getString("edit");
                            mview = entry.getString("viewdoc");
                            mevt= entry.getString("evt");
                            mmail = entry.getString("sendmail");
                            ds=entry.getString("dsamp");
                            email=entry.getString("email");
                            Log.d("email : ", email);
                            // Mode goes before purpose, matching the constructor's parameter
                            // order.
                            ViewItemContent.ActivityItem item=new ViewItemContent.ActivityItem(mdate, mparty, magenda, mmode, mpurpose, mtime, misodocno, medit, mview, mevt, mmail,ds,email,PHPPage);
                            items.add(item);
                        }
                    } catch (JSONException e) {
                        err="Error : " + e.getMessage();
                    }
                } else {
                    err="Check Internet Connection";
                }
            } catch (Exception e){
                err="Error : " + e.getMessage();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Appends on the UI thread whatever was parsed, even after an error.
            ActivityList.addAll(items);
            mAdapter.notifyDataSetChanged();
            // err was reset in onPreExecute, so a toast appears only for a failure in this load.
            if (!err.equals("")) {
                Toast.makeText(vcontext.getApplicationContext(), err, Toast.LENGTH_SHORT).show();
            }
        }
    }
    /**
     * Callback taking one ActivityItem; the fragment passes its mListener to every adapter it
     * builds.
     */
    public interface ListListener {
        void onList(ViewItemContent.ActivityItem item);
    }
}
