/*
 * Shows a remote page in a JavaScript-enabled WebView with an ActivityHandler bridge, building the
 * URL from the "URL" argument plus the device ID and commodity held in Globals. A non-cancelable
 * progress dialog covers the first load and is hidden when a real page finishes. Swipe-to-refresh
 * repeats the clear-and-load sequence. Links inside the page never navigate, because
 * shouldOverrideUrlLoading always returns true.
 */
package com.obrora.sudarshana.activitymanager;

import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class WebViewFragment extends Fragment {

    String DeviceID, Commodity, User;
    private String baseurl;
    String url;

    WebView wvanalysis;
    public static final int MULTIPLE_PERMISSIONS = 13;
    String[] cpermissions = new String[]{
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
            android.Manifest.permission.READ_EXTERNAL_STORAGE};
    SwipeRefreshLayout SwipeRefresh;

    ProgressDialog prgWDialog;

    @Override
    public void onDestroy() {

        Log.d("Destroy ", "Home");
        // Dismisses the dialog created in onCreateView so it does not stay on screen after the
        // fragment is gone.
        prgWDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_analysis, container, false);
        SwipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe);
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        Globals state = ((Globals) getActivity().getApplicationContext());
        DeviceID = state.getDeviceID();
        User = state.getUserName();
        Commodity = state.getCommodity();

        // The base URL must end with a query key that expects the device ID. For example, base
        // "…p.php?deviceid=" with device "D1" and commodity "C" gives "…p.php?deviceid=D1&comm=C".
        baseurl = getArguments().getString("URL");
        url = baseurl + DeviceID + "&comm=" + Commodity;

        // onCreateView can run again on the same fragment instance, so any earlier dialog is
        // dismissed before a new one replaces it.
        if (prgWDialog != null)
            prgWDialog.dismiss();
        prgWDialog = new ProgressDialog(getActivity());
        prgWDialog.setCancelable(false);
        // Set Progress Dialog Text
        prgWDialog.setMessage("Loading... ");
        // Show Progress Dialog
        prgWDialog.show();

        wvanalysis = (WebView) rootView.findViewById(R.id.wvAnalysis);


        wvanalysis.getSettings().setJavaScriptEnabled(true);

        wvanalysis.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        wvanalysis.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The blank page loaded while clearing is ignored here, so it cannot hide the
                // dialog or stop the spinner before the real page loads.
                if (url.equals("about:blank"))
                    return;
                SwipeRefresh.setRefreshing(false);
                prgWDialog.hide();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true means clicked links are not loaded in this WebView.
                return true;
            }
        });

        Log.d("AM : ", url);
        // Disabling the app cache, clearing the cache and loading a blank page before the real URL
        // makes each open fetch fresh content.
        wvanalysis.getSettings().setAppCacheEnabled(false);
        wvanalysis.clearCache(true);
        wvanalysis.loadUrl("about:blank");
        wvanalysis.reload();

        wvanalysis.loadUrl(url);

        // Makes an ActivityInterface for the host activity callable from page script under the
        // name ActivityHandler.
        wvanalysis.addJavascriptInterface(new ActivityInterface(getActivity()), "ActivityHandler");

        SwipeRefresh.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {

                        wvanalysis.getSettings().setAppCacheEnabled(false);
                        wvanalysis.clearCache(true);
                        wvanalysis.loadUrl("about:blank");
                        wvanalysis.reload();
                        wvanalysis.loadUrl(url);


                    }
                }
        );
        return rootView;
    }

}
