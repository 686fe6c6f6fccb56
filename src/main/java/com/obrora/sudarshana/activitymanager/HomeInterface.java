/*
 * Exposes methods that the script of a WebView's page can call. Each navigation method packs its
 * arguments into a Bundle and shows a new fragment in the content frame. PrintHome prints the
 * WebView with id wv. Every method casts the context to AppCompatActivity, so it must be one, and
 * each hands its UI work to runOnUiThread.
 */
package com.obrora.sudarshana.activitymanager;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.print.PrintManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

public class HomeInterface {
    Context mContext;

    HomeInterface(Context c) {
        mContext = c;
    }

    @JavascriptInterface
    public void ShowCertificates() {
        ShowFragment(new Certificates(), null);
    }

    @JavascriptInterface
    public void ShowPresentations() {
        ShowFragment(new Presentation(), null);
    }

    @JavascriptInterface
    public void FollowUpActivity(final String IsoDocNo, final String Style) {
        Bundle bundle = new Bundle();
        // EditActivity is a string code telling RecordActivity how it was opened: 2 here, sent
        // with the document number and style, and 3 in ActivityFromTask.
        bundle.putString("EditActivity", "2");
        bundle.putString("IsoDocNo", IsoDocNo);
        bundle.putString("Style", Style);
        ShowFragment(new RecordActivity(), bundle);
    }

    @JavascriptInterface
    public void ActivityFromTask(final String IsoDocNo) {
        Bundle bundle = new Bundle();
        bundle.putString("EditActivity", "3");
        bundle.putString("IsoDocNo", IsoDocNo);
        ShowFragment(new RecordActivity(), bundle);
    }

    @JavascriptInterface
    public void FollowUpTask(final String IsoDocNo) {
        Bundle bundle = new Bundle();
        // TaskPlanning receives the code under EditTask, with the document number.
        bundle.putString("EditTask", "2");
        bundle.putString("IsoDocNo", IsoDocNo);
        ShowFragment(new TaskPlanning(), bundle);
    }

    @JavascriptInterface
    public void PrintHome() {
        final AppCompatActivity activity = (AppCompatActivity) mContext;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WebView wvhome = (WebView) activity.findViewById(R.id.wv);
                PrintManager printManager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
                // The adapter is given the Home.pdf name and the public DCIM/ActivityManager
                // folder. The null attributes leave page settings to the print dialog.
                printManager.print("Home", new ViewPrintAdapter(activity, wvhome,
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM + "/ActivityManager/"),
                        "Home.pdf"), null);
            }
        });
    }

    // The page's script calls in on the JavaBridge thread: fragments change on the UI thread
    private void ShowFragment(final Fragment myFragment, Bundle bundle) {
        final AppCompatActivity activity = (AppCompatActivity) mContext;
        // Arguments are set before the commit, while the fragment is not yet attached; a null
        // bundle leaves it without arguments.
        myFragment.setArguments(bundle);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // replace removes the fragment shown in flContent. No back stack entry is added,
                // so Back does not return to it.
                activity.getSupportFragmentManager().beginTransaction().replace(R.id.flContent, myFragment).commit();
            }
        });
    }
}
