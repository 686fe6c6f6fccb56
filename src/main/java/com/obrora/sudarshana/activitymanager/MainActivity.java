/*
 * Registers this device with a server and then opens the main screen, with a navigation drawer
 * whose menu items depend on the user's rights. On create, the device ID and device type are added
 * to a check-user URL, and the CheckDevice task is started. In parallel, the Firebase instance-ID
 * token is fetched and sent with UpdateToken. CheckDevice's reply writes user, rights, commodity
 * and badge count into the Globals application object and into fields here. Its onPostExecute then
 * chooses one of three screens: the drawer with a Home fragment, a SignUp fragment, or a
 * DisplayMessage fragment. Drawer selections swap fragments in flContent, except the costing item,
 * which checks storage permissions, downloads a spreadsheet in the background and opens it in an
 * external viewer.
 */
package com.obrora.sudarshana.activitymanager;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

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

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts every screen as a fragment in the flContent container, and receives drawer clicks through
 * the NavigationView listener interface.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * DeviceID holds the Settings.Secure ANDROID_ID and is copied into Globals. PDFName and ErrMsg
     * are written by CreatePDFs. msg keeps the last "msg" value from the token-update reply.
     */
    String PDFName, ErrMsg, DeviceID, msg;
    CoordinatorLayout CL;
    /**
     * Created non-cancelable in onCreate and dismissed in onDestroy, so onCreate must have run
     * before the activity is destroyed.
     */
    ProgressDialog MProgBar;
    /**
     * baseurl and urlToken both end in "deviceid=", so the device ID is appended directly to them
     * in onCreate. PHPPage, Module and Version are read from Globals.
     */
    private String baseurl, urlToken, PHPPage,Module,Version;
    /**
     * url is the complete check-user request that CheckDevice sends. errormsg is the text shown by
     * DisplayMessage when access fails. xlsurl is the spreadsheet address, read by
     * DownloadXLSFileAsync.
     */
    String url, errormsg, xlsurl;
    /**
     * Destination of the spreadsheet download. It is set to null on any download failure, which
     * tells onPostExecute not to open it.
     */
    File xlsfile;
    /**
     * Filled from the last entry of CheckDevice's "Check" array. gCommodity is the raw
     * comma-separated "comm" value and gRights is the raw "rights" string.
     */
    String emailadd, user, userid, gCommodity, gRights;
    /**
     * First item of the "comm" list. checkSucess uses it to pick between the Fabric, Yarn and
     * default menu sets.
     */
    String Commodity;
    /**
     * Firebase instance-ID token. It is set in the completion listener before UpdateToken runs,
     * because UpdateToken.onPreExecute adds it to urlToken.
     */
    String token;
    /**
     * Request code passed to requestPermissions. onRequestPermissionsResult compares against it to
     * tell its own storage request apart from others.
     */
    public static final int MULTIPLE_PERMISSIONS = 13;
    /**
     * Storage permissions checked before the spreadsheet is written under the public DCIM
     * directory.
     */
    String[] cpermissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};
    /**
     * allowDevice carries CheckDevice's result: 1 opens the drawer, 0 shows SignUp, 2 shows an
     * error message. As an int field it starts at 0. mNewProdItemCount drives both the drawer
     * badge and the launcher badge.
     */
    int allowDevice,mNewProdItemCount;
    //These Vairables are used to store Device Information
    String deviceType, contactName, contactNumber;
    private ArrayList<String> arrPhone = new ArrayList<String>();

    //JSONArray holding the "Check" entries returned by the server
    JSONArray MMCheck = null;
    /**
     * Assigned in checkSucess. Before the server grants access it is null.
     */
    public NavigationView navigationView;
    //Badge
    TextView txtNewProdCnt;

    /**
     * Builds the request URLs, identifies the device, and starts the server calls when a network
     * is present; otherwise it closes itself after a delay.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Casting the application context requires the manifest to declare Globals as the
        // application class; otherwise this throws ClassCastException.
        final Globals g = (Globals) getApplicationContext();
        PHPPage=g.getPHPPage();
        Module=g.getModule();
        Version=g.getVersion();
        setContentView(R.layout.activity_main);
        // The query carries the module and a flag that picks the server action, here the user
        // check. The token URL below differs only in its flag.
        baseurl="https://portal.example/ActivityManager/"+PHPPage+"?module="+Module+"&flag=checkuser&deviceid=";
        urlToken="https://portal.example/ActivityManager/"+PHPPage+"?module="+Module+"&flag=UpdateToken&deviceid=";
        Log.d("URL",baseurl);
        MProgBar = new ProgressDialog(this);
        MProgBar.setCancelable(false);
        deviceType = "Phone";
        // The device type sent to the server is decided once, from physical screen size rather
        // than from resources.
        if (checkIsTablet())
            deviceType = "Tablet";
        contactName = "";
        contactNumber = "";
        emailadd = "";
        ErrMsg = "";
        // ANDROID_ID identifies the device to the server, and the same value is passed to the
        // settings fragment.
        DeviceID = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
        Log.d("DeviceID ", DeviceID);
        g.setDeviceID(DeviceID);
        // For example, with a 5.2 inch screen this gives baseurl + id + "&deviceType=Phone".
        // Spaces, if any, are turned into %20 later, in CheckDevice.onPreExecute.
        url = baseurl + DeviceID + "&deviceType=" + deviceType;
        urlToken=urlToken+DeviceID;
        Log.d("URL :  ", url);
        // Both server calls run only when a network is connected.
        if (isNetworkAvailable()) {
            //Generate Token ID
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                        @Override
                        public void onComplete(@NonNull Task<InstanceIdResult> task) {
                            // If the token fetch fails, no UpdateToken is started; CheckDevice
                            // still runs independently.
                            if (!task.isSuccessful()) {
                                Log.d("Token  :", "No Token Available");
                                return;
                            }

                            // Get new Instance ID token
                            token = task.getResult().getToken();
                            Log.d("Token  ", "Token received");
                            // Runs only after the token arrives, so it may finish before or after
                            // CheckDevice. Both tasks assign the shared MMCheck field.
                            new UpdateToken().execute();
                        }
                    });
            //AsyncTask to Check Device with Server
            Log.d("Msg ", "Before check device");
            // Asynchronous: onCreate returns at once, and the screen is chosen later in
            // CheckDevice.onPostExecute.
            new CheckDevice().execute();
            Log.d("Msg ", "After check device");
        } else {
            // display error
            showSnackbar("Check for Internet Connection");
            //Wait for 5 Seconds and Close App
            final Handler handler = new Handler();
            // Waiting 5000 ms lets the long snackbar be seen before finish() closes the activity.
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    Intent homeIntent = new Intent(Intent.ACTION_MAIN);
                    homeIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    homeIntent.addCategory(Intent.CATEGORY_HOME);
                    finish();
                }
            }, 5000);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    //To find whether the device is tablet or phone
    private boolean checkIsTablet() {
        // Diagonal size in inches comes from pixel counts divided by physical dpi. For example,
        // 1080x1920 at 420 dpi gives about 2.57 by 4.57 inches, a diagonal of about 5.24, which is
        // a phone. 1600x2560 at 320 dpi gives 5 by 8 inches, about 9.43, which is a tablet.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        float widthInches = metrics.widthPixels / metrics.xdpi;
        float heightInches = metrics.heightPixels / metrics.ydpi;
        double diagonalInches = Math.sqrt(Math.pow(widthInches, 2) + Math.pow(heightInches, 2));
        // Screens of 7 inches or more diagonally count as tablets.
        if (diagonalInches >= 7.0) {
            return true;
        }
        return false;
    }

    //Checks for an active network connection
    private boolean isNetworkAvailable() {
        // getActiveNetworkInfo returns null when no network is active. The null check comes first,
        // so that case gives false.
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // The search action is declared in the menu resource but kept hidden here.
        MenuItem mSearchAction = menu.findItem(R.id.action_search);
        mSearchAction.setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        // Exit goes through onBackPressed, so the same confirmation dialog appears as for the back
        // key.
        if (id == R.id.action_exitapp) {
            onBackPressed();
        }
        // The About dialog shows the Version value from Globals, rendered as HTML.
        if (id == R.id.action_about) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(getTitle());
            alert.setIcon(R.mipmap.ic_launcher);
            alert.setMessage(Html.fromHtml("<font color='#510577'>"+Version+" </font>" +
                    "<br/><br/><small>Contoso, Copyright &copy 2018-2019 </small>"));
            alert.setPositiveButton("OK", null);
            alert.show();
        }
        // Returning false reports the search click as not handled.
        if (id == R.id.action_search) {
            return false;
        }
        // The settings fragment gets the device ID as an argument and replaces the current
        // content.
        if (id == R.id.action_settings) {
            Log.d("CallSettings", "1");
            Bundle b = new Bundle();
            b.putString("DeviceID", DeviceID);
            Log.d("CallSettings", DeviceID);
            Fragment fr = new SettingFragment();
            fr.setArguments(b);
            Log.d("CallSettings", "3");
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.flContent, fr).commit();
            Log.d("CallSettings", "4");
        }

        // All other cases, including those handled above, fall through to the superclass result.
        return super.onOptionsItemSelected(item);
    }

    /**
     * In this class it is called only from CheckDevice.onPostExecute when access is 1. It needs
     * Commodity and the Globals rights set by that task. It installs the toolbar, drawer toggle
     * and navigation listener, then shows only the menu items the rights allow.
     */
    public void checkSucess() {
        final Globals g = (Globals) getApplicationContext();
        String Rights = g.getRights();
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The toolbar becomes the action bar here, so getSupportActionBar is non-null only after
        // this call. onNavigationItemSelected relies on that.
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        // syncState matches the toggle icon to the drawer's current open or closed state.
        toggle.syncState();

        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        navigationView.setItemIconTintList(null);
        Log.d("Commodity",Commodity);
        //Disable All Menu Items
        navigationView.getMenu().findItem(R.id.nav_exhibition).setVisible(false);
        navigationView.getMenu().findItem(R.id.nav_status).setVisible(false);
        navigationView.getMenu().findItem(R.id.nav_po).setVisible(false);
        navigationView.getMenu().findItem(R.id.nav_despatch).setVisible(false);
        navigationView.getMenu().findItem(R.id.nav_outstanding).setVisible(false);
        navigationView.getMenu().findItem(R.id.nav_dcollect).setVisible(false);
        navigationView.getMenu().findItem(R.id.nav_dailysalesclosurereport).setVisible(false);
        navigationView.getMenu().findItem(R.id.nav_orangereport).setVisible(false);
        navigationView.getMenu().findItem(R.id.nav_proapproval).setVisible(false);
        navigationView.getMenu().findItem(R.id.nav_poapproval).setVisible(false);
        navigationView.getMenu().findItem(R.id.nav_diapproval).setVisible(false);
        navigationView.getMenu().findItem(R.id.nav_plapproval).setVisible(false);
        navigationView.getMenu().findItem(R.id.nav_oaapproval).setVisible(false);
        navigationView.getMenu().findItem(R.id.nav_newproducts).setVisible(false);
        navigationView.getMenu().findItem(R.id.nav_stylefinder).setVisible(false);
        navigationView.getMenu().findItem(R.id.nav_stylecategory).setVisible(false);
        navigationView.getMenu().findItem(R.id.nav_trunklist).setVisible(false);
        navigationView.getMenu().findItem(R.id.nav_collectionlist).setVisible(false);
        navigationView.getMenu().findItem(R.id.nav_cost).setVisible(false);
        navigationView.getMenu().findItem(R.id.nav_aanalysis).setVisible(false);
        navigationView.getMenu().findItem(R.id.nav_canalysis).setVisible(false);
        navigationView.getMenu().findItem(R.id.nav_sanalysis).setVisible(false);
        navigationView.getMenu().findItem(R.id.nav_mktassets).setVisible(false);

        // Rights is matched as a comma-delimited list, with commas around each code, so ",1," does
        // not match inside ",10," or ",21,". The string must therefore start and end with a comma
        // for its first and last codes to match. For example, ",2,14," shows Status View and
        // Activity Analysis.
        if(Commodity.equals("Fabric")){
        if (Rights.contains(",1,"))
            navigationView.getMenu().findItem(R.id.nav_exhibition).setVisible(true);
        if (Rights.contains(",2,"))
            navigationView.getMenu().findItem(R.id.nav_status).setVisible(true);
        if (Rights.contains(",3,"))
            navigationView.getMenu().findItem(R.id.nav_po).setVisible(true);
        if (Rights.contains(",4,"))
            navigationView.getMenu().findItem(R.id.nav_despatch).setVisible(true);
        if (Rights.contains(",5,"))
            navigationView.getMenu().findItem(R.id.nav_outstanding).setVisible(true);
        if (Rights.contains(",6,"))
            navigationView.getMenu().findItem(R.id.nav_proapproval).setVisible(true);
            // Codes 7 to 24 apply only to Fabric. Code 18 is checked only in the Yarn branch, and
            // code 23 is not checked anywhere.
            if (Rights.contains(",7,"))
                navigationView.getMenu().findItem(R.id.nav_poapproval).setVisible(true);
            if (Rights.contains(",8,"))
                navigationView.getMenu().findItem(R.id.nav_diapproval).setVisible(true);
            if (Rights.contains(",9,"))
                navigationView.getMenu().findItem(R.id.nav_plapproval).setVisible(true);
            if (Rights.contains(",10,"))
                navigationView.getMenu().findItem(R.id.nav_newproducts).setVisible(true);
            if (Rights.contains(",11,"))
                navigationView.getMenu().findItem(R.id.nav_stylefinder).setVisible(true);
            if (Rights.contains(",12,"))
                navigationView.getMenu().findItem(R.id.nav_stylecategory).setVisible(true);
            if (Rights.contains(",13,"))
                navigationView.getMenu().findItem(R.id.nav_trunklist).setVisible(true);
            if (Rights.contains(",14,"))
                navigationView.getMenu().findItem(R.id.nav_aanalysis).setVisible(true);
            if (Rights.contains(",15,"))
                navigationView.getMenu().findItem(R.id.nav_canalysis).setVisible(true);
            if (Rights.contains(",16,"))
                navigationView.getMenu().findItem(R.id.nav_sanalysis).setVisible(true);
            if (Rights.contains(",17,"))
                navigationView.getMenu().findItem(R.id.nav_mktassets).setVisible(true);
            if (Rights.contains(",19,"))
                navigationView.getMenu().findItem(R.id.nav_collectionlist).setVisible(true);
            if (Rights.contains(",20,"))
                navigationView.getMenu().findItem(R.id.nav_dcollect).setVisible(true);
            if (Rights.contains(",21,"))
                navigationView.getMenu().findItem(R.id.nav_dailysalesclosurereport).setVisible(true);
            if (Rights.contains(",22,"))
                navigationView.getMenu().findItem(R.id.nav_orangereport).setVisible(true);
            if (Rights.contains(",24,"))
                navigationView.getMenu().findItem(R.id.nav_oaapproval).setVisible(true);

            //For Badge
            txtNewProdCnt = navigationView.getMenu().findItem(R.id.nav_newproducts).getActionView().findViewById(R.id.badgecnt);
            // Uses the count CheckDevice stored in mNewProdItemCount.
            setupBadge();
        }else if(Commodity.equals("Yarn")){
            // For Yarn, only costing (code 18) and the orange sheet (code 22) can be shown.
            if (Rights.contains(",18,"))
                navigationView.getMenu().findItem(R.id.nav_cost).setVisible(true);
            if (Rights.contains(",22,"))
                navigationView.getMenu().findItem(R.id.nav_orangereport).setVisible(true);
        }else {
            // Any other commodity, including an empty one, can show only the orange sheet.
            if (Rights.contains(",22,"))
                navigationView.getMenu().findItem(R.id.nav_orangereport).setVisible(true);
        }

        // After the menu is set up, Home replaces whatever was in flContent.
        Fragment fr = new Home();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.flContent, fr).commit();
    }

    /**
     * Shows the new-product count on the drawer badge. 0 hides it, 1 to 99 shows the number, and
     * larger counts show "99+"; for example 150 shows "99+". Visibility is changed only when it
     * differs from the wanted state.
     */
    private void setupBadge() {

        if (txtNewProdCnt != null) {
            if (mNewProdItemCount == 0) {
                if (txtNewProdCnt.getVisibility() != View.GONE) {
                    txtNewProdCnt.setVisibility(View.GONE);
                }
            } else {
                if(mNewProdItemCount<=99){
                    txtNewProdCnt.setText(String.valueOf(mNewProdItemCount));
                    if (txtNewProdCnt.getVisibility() != View.VISIBLE) {
                        txtNewProdCnt.setVisibility(View.VISIBLE);
                    }
                }else {
                    txtNewProdCnt.setText("99+");
                    if (txtNewProdCnt.getVisibility() != View.VISIBLE) {
                        txtNewProdCnt.setVisibility(View.VISIBLE);
                    }
                }

            }
        }
    }

    /**
     * Maps the clicked drawer item to a fragment, sets the action-bar title and icon for most
     * items, and swaps flContent. Pages served by the server go to a WebViewFragment with a base
     * URL ending in "deviceid=". Report items reuse DAR with a different "Report" key. The drawer
     * is closed and true is returned for every item.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        Fragment fr = null;
        Log.d("AM : ", item.toString());
        if (id == R.id.nav_home) {
            fr = new Home();
        } else if (id == R.id.nav_exhibition) {
            // Exhibition and minutes recording both get EditActivity "0" and an empty IsoDocNo;
            // task planning uses EditTask with the same values.
            Bundle b = new Bundle();
            b.putString("EditActivity", "0");
            b.putString("IsoDocNo", "");
            fr = new Exhibition();
            fr.setArguments(b);
        } else if (id == R.id.nav_minutes) {
            Bundle b = new Bundle();
            b.putString("EditActivity", "0");
            b.putString("IsoDocNo", "");
            fr = new RecordActivity();
            fr.setArguments(b);
        } else if (id == R.id.nav_view) {
            fr = new ViewActivity();
        } else if (id == R.id.nav_task) {
            Bundle b = new Bundle();
            b.putString("EditTask", "0");
            b.putString("IsoDocNo", "");
            fr = new TaskPlanning();
            fr.setArguments(b);
        } else if (id == R.id.nav_viewtask) {
            fr = new ViewTask();
        } else if (id == R.id.nav_outstanding) {
            // Each WebViewFragment branch differs only in URL, title and icon. A new server page
            // is added by copying one of these branches and gating it in checkSucess.
            Bundle b = new Bundle();
            b.putString("URL", "https://portal.example/ActivityManager/OutStandings.php?deviceid=");
            fr = new WebViewFragment();
            fr.setArguments(b);
            getSupportActionBar().setTitle(" Outstandings");
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setIcon(R.drawable.ic_outstanding);
        } else if (id == R.id.nav_report) {
            // The same DAR fragment serves four reports: "DAR", "PlannedTask", "DailySalesClosure"
            // and "OrangeSheet". The argument picks which one.
            Bundle b = new Bundle();
            b.putString("Report", "DAR");
            fr = new DAR();
            fr.setArguments(b);
            getSupportActionBar().setTitle(" Activity Report");
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setIcon(R.drawable.ic_report);
        } else if (id == R.id.nav_taskreport) {
            Bundle b = new Bundle();
            b.putString("Report", "PlannedTask");
            fr = new DAR();
            fr.setArguments(b);
            getSupportActionBar().setTitle(" Planned Task");
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setIcon(R.drawable.ic_report);
        } else if (id == R.id.nav_notifications) {
            Log.d("AM : ", "Notifications");
            Bundle b = new Bundle();
            b.putString("URL", "https://portal.example/ActivityManager/NotificationHub.php?deviceid=");
            fr = new WebViewFragment();
            fr.setArguments(b);
            getSupportActionBar().setTitle(" Notification Hub");
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setIcon(R.drawable.ic_notifications);
        } else if (id == R.id.nav_despatch) {
            Bundle b = new Bundle();
            b.putString("URL", "https://portal.example/ActivityManager/Despatches.php?deviceid=");
            fr = new WebViewFragment();
            fr.setArguments(b);
            getSupportActionBar().setTitle(" My Despatches");
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setIcon(R.drawable.ic_despatch);
        } else if (id == R.id.nav_po) {
            Bundle b = new Bundle();
            b.putString("URL", "https://portal.example/ActivityManager/PendingOrders.php?deviceid=");
            fr = new WebViewFragment();
            fr.setArguments(b);
            getSupportActionBar().setTitle(" Pending Orders");
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setIcon(R.drawable.ic_po);
        } else if (id == R.id.nav_status) {
            Bundle b = new Bundle();
            b.putString("URL", "https://portal.example/ActivityManager/StatusView4.0.php?deviceid=");
            fr = new WebViewFragment();
            fr.setArguments(b);
            getSupportActionBar().setTitle(" Status View");
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setIcon(R.drawable.ic_sample);
        } else if (id == R.id.nav_aanalysis) {
            Bundle b = new Bundle();
            b.putString("URL", "https://portal.example/ActivityManager/ActivityAnalysis2.0.php?deviceid=");
            fr = new WebViewFragment();
            fr.setArguments(b);
            getSupportActionBar().setTitle("  Activity Analysis");
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setIcon(R.drawable.ic_analysis);
        } else if (id == R.id.nav_canalysis) {
            Bundle b = new Bundle();
            b.putString("URL", "https://portal.example/ActivityManager/CustomerAnalysis.php?deviceid=");
            fr = new WebViewFragment();
            fr.setArguments(b);
            getSupportActionBar().setTitle("  Customer Analysis");
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setIcon(R.drawable.ic_customer);
        } else if (id == R.id.nav_sanalysis) {
            Bundle b = new Bundle();
            b.putString("URL", "https://portal.example/ActivityManager/StyleAnalysis.php?deviceid=");
            fr = new WebViewFragment();
            fr.setArguments(b);
            getSupportActionBar().setTitle("  Style Analysis");
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setIcon(R.drawable.ic_style);
        } else if (id == R.id.nav_mktassets) {
            Bundle b = new Bundle();
            b.putString("URL", "https://portal.example/ActivityManager/MarketingAssets.php?deviceid=");
            fr = new WebViewFragment();
            fr.setArguments(b);
            getSupportActionBar().setTitle("  Marketing Assets");
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setIcon(R.drawable.ic_presentation);
        } else if (id == R.id.nav_cost) {
            // xlsurl is set before the permission check because, when permission has to be
            // requested, onRequestPermissionsResult starts the download later and reads xlsurl
            // then.
            xlsurl = "https://portal.example/activitymanager/Certificates/Grey_Fabric_Costing.xls";
            // When checkPermissions returns false, a system prompt is showing; the download then
            // starts from onRequestPermissionsResult instead of here.
            if (checkPermissions()) {
                // permissions  granted.
                new DownloadXLSFileAsync().execute();
            }
        } else if (id == R.id.nav_help) {
            Bundle b = new Bundle();
            b.putString("URL", "https://portal.example/ActivityManager/Help3.0.php?deviceid=");
            fr = new WebViewFragment();
            fr.setArguments(b);
            getSupportActionBar().setTitle("  Help");
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setIcon(R.drawable.ic_help);
        } else if (id == R.id.nav_proapproval) {
            Bundle b = new Bundle();
            b.putString("URL", "https://portal.example/ActivityManager/ProApproval.php?deviceid=");
            fr = new WebViewFragment();
            fr.setArguments(b);
            getSupportActionBar().setTitle("Proforma Approval");
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setIcon(R.drawable.ic_approve);
        } else if (id == R.id.nav_poapproval) {
            Bundle b = new Bundle();
            b.putString("URL", "https://portal.example/ActivityManager/POApproval.php?deviceid=");
            fr = new WebViewFragment();
            fr.setArguments(b);
            getSupportActionBar().setTitle("PO Approval");
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setIcon(R.drawable.ic_approve);
        } else if (id == R.id.nav_diapproval) {
            Bundle b = new Bundle();
            b.putString("URL", "https://portal.example/ActivityManager/DespatchApproval5.php?deviceid=");
            fr = new WebViewFragment();
            fr.setArguments(b);
            getSupportActionBar().setTitle("Despatch Approval");
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setIcon(R.drawable.ic_approve);
        } else if (id == R.id.nav_plapproval) {
            Bundle b = new Bundle();
            b.putString("URL", "https://portal.example/ActivityManager/PLApproval.php?deviceid=");
            fr = new WebViewFragment();
            fr.setArguments(b);
            getSupportActionBar().setTitle("Packing List Approval");
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setIcon(R.drawable.ic_approve);
        } else if (id == R.id.nav_oaapproval) {
            Bundle b = new Bundle();
            b.putString("URL", "https://portal.example/ActivityManager/OrderAmendmentApproval.php?deviceid=");
            fr = new WebViewFragment();
            fr.setArguments(b);
            getSupportActionBar().setTitle("Order Amendment Approval");
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setIcon(R.drawable.ic_approve);
        } else if (id == R.id.nav_newproducts) {
            Bundle b = new Bundle();
            b.putString("URL", "https://portal.example/ActivityManager/NewProducts.php?deviceid=");
            fr = new WebViewFragment();
            fr.setArguments(b);
            getSupportActionBar().setTitle(" Products");
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setIcon(R.drawable.ic_new);
        } else if (id == R.id.nav_stylefinder) {
            Bundle b = new Bundle();
            b.putString("URL", "https://portal.example/ActivityManager/StyleFinder.php?deviceid=");
            fr = new WebViewFragment();
            fr.setArguments(b);
            getSupportActionBar().setTitle(" Style Finder");
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setIcon(R.drawable.ic_search);
        } else if (id == R.id.nav_stylecategory) {
            Bundle b = new Bundle();
            b.putString("URL", "https://portal.example/ActivityManager/StyleCategory.php?deviceid=");
            fr = new WebViewFragment();
            fr.setArguments(b);
            getSupportActionBar().setTitle(" Style Category");
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setIcon(R.drawable.ic_style);
        } else if (id == R.id.nav_trunklist) {
            Bundle b = new Bundle();
            b.putString("URL", "https://portal.example/ActivityManager/TrunkList.php?deviceid=");
            fr = new WebViewFragment();
            fr.setArguments(b);
            getSupportActionBar().setTitle(" Trunk List");
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setIcon(R.drawable.ic_trunk);
        } else if (id == R.id.nav_collectionlist) {
            Bundle b = new Bundle();
            b.putString("URL", "https://portal.example/ActivityManager/CollectionList.php?deviceid=");
            fr = new WebViewFragment();
            fr.setArguments(b);
            getSupportActionBar().setTitle(" Collection List");
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setIcon(R.drawable.ic_trunk);
        } else if (id == R.id.nav_dcollect) {
            Bundle b = new Bundle();
            b.putString("URL", "https://portal.example/ActivityManager/DailyCollections.php?deviceid=");
            fr = new WebViewFragment();
            fr.setArguments(b);
            getSupportActionBar().setTitle(" Daily Collections");
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setIcon(R.drawable.ic_account_balance);
        } else if (id == R.id.nav_dailysalesclosurereport) {
            Bundle b = new Bundle();
            b.putString("Report", "DailySalesClosure");
            fr = new DAR();
            fr.setArguments(b);
            getSupportActionBar().setTitle(" Daily Sales Closure");
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setIcon(R.drawable.ic_report);
        } else if (id == R.id.nav_orangereport) {
            Bundle b = new Bundle();
            b.putString("Report", "OrangeSheet");
            fr = new DAR();
            fr.setArguments(b);
            getSupportActionBar().setTitle(" Orange Sheet");
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setIcon(R.drawable.ic_report);
        }
        // fr stays null for the costing item and for any id not listed, so the current content
        // stays in place.
        if (fr != null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.flContent, fr).commit();
        }
        // The drawer is closed in every case, even when no fragment was created.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        Log.d("RA", "8");
        return true;
    }

    /**
     * Downloads a URL synchronously into DCIM/ActivityManager under the given name, then opens it
     * as an Excel file. Network I/O like this throws NetworkOnMainThreadException on the main
     * thread, so a caller must run it off that thread.
     */
    public void downloadFile(String dwnload_file_path, String name) {
        try {
            URL url = new URL(dwnload_file_path);
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setRequestMethod("GET");
            c.connect();
            Log.d("downloadFile", "1");
            // The directory is created if missing. The mkdirs result is not checked, so a failure
            // shows up when the stream is opened.
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM + "/ActivityManager/");

            if (!dir.exists())
                dir.mkdirs();
            //download the file here
            File file = new File(dir, name);

            try {
                // A createNewFile failure is only logged. FileOutputStream then creates or
                // truncates the file, or throws and reaches the catch blocks below.
                file.createNewFile();
            } catch (Exception e) {
                Log.e("Constraints", "Failed to open ", e);
            }
            // try-with-resources closes both streams even when copying throws, and finally
            // disconnects the connection after they close.
            try (FileOutputStream fos = new FileOutputStream(file);
                 InputStream is = c.getInputStream()) {
                byte[] buffer = new byte[1024 * 1024];
                Log.d("downloadFile", "5");
                int len1 = 0;
                // Copies in 1 MiB chunks until read returns -1 at end of stream.
                while ((len1 = is.read(buffer)) > 0) {
                    fos.write(buffer, 0, len1);
                }
            } finally {
                c.disconnect();
            }
            Log.d("downloadFile", file.toString());
            OpenXLS(file);
        } catch (MalformedURLException mue) {
            Toast.makeText(MainActivity.this, "Some error occured.", Toast.LENGTH_SHORT).show();
        } catch (IOException ioe) {
            Toast.makeText(MainActivity.this, "Some error occured.", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(MainActivity.this, "Failed to download PDF. Please check your internet connection.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns the text after the last slash. For example,
     * ".../Certificates/Grey_Fabric_Costing.xls" gives "Grey_Fabric_Costing.xls". With no slash,
     * lastIndexOf returns -1 and the whole string is returned; with a trailing slash, the result
     * is empty.
     */
    public String getFileName(String url) {
        String name;
        int s = url.lastIndexOf('/');
        int e = url.length();
        name = url.substring(s + 1, e);
        System.out.println("Start:" + s + "\t\tEnd:" + e + "\t\tName:" + name);
        return name;
    }

    /**
     * Opens a local file in any app that handles the Excel MIME type, granting read access to the
     * URI.
     */
    private void OpenXLS(File file) {
        Log.d("OpenXLS", "1");
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri;
        Log.d("OpenXLS", file.getAbsolutePath());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(MainActivity.this, "com.obrora.sudarshana.activitymanager.provider", file);
        } else {
            uri = Uri.fromFile(file);
        }
        intent.setDataAndType(uri, "application/vnd.ms-excel");
        Log.d("OpenXLS", "3");
        // The grant lets the receiving app read the content URI without holding storage
        // permission.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Log.d("OpenXLS", "4");
        try {
            startActivity(intent);
            Log.d("OpenXLS", "5");
        } catch (ActivityNotFoundException e) {
            Toast.makeText(MainActivity.this, "No Application Available to View Excel", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(MainActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
            Log.d("OpenXLS", e.getMessage());
        }
    }

    /**
     * Dismissing the dialog before the superclass runs keeps a still-attached dialog from
     * outliving the activity window.
     */
    @Override
    public void onDestroy() {
        MProgBar.dismiss();
        super.onDestroy();
    }


    /**
     * Downloads the file at xlsurl on a background thread into the xlsfile field, then opens it on
     * the UI thread. It is started from the costing drawer item or after storage permission is
     * granted.
     */
    private class DownloadXLSFileAsync extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                // The local name is the last path segment of xlsurl, so downloading the same URL
                // again overwrites the earlier copy.
                String name = getFileName(xlsurl);
                //Using HTTPUrlConnection to download file
                URL url = new URL(xlsurl);
                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                c.setRequestMethod("GET");
                c.connect();
                // The target is DCIM/ActivityManager/<name> on shared external storage, which is
                // why the storage permissions are requested first.
                xlsfile = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DCIM + "/ActivityManager/" + name);
                File dir = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DCIM + "/ActivityManager/");
                if (!dir.exists())
                    dir.mkdirs();
                //download the file here
                try {
                    // When the file already exists, createNewFile returns false and
                    // FileOutputStream truncates it before writing.
                    xlsfile.createNewFile();
                } catch (Exception e) {
                    Log.e("Constraints", "Failed to open ", e);
                }
                try (FileOutputStream fos = new FileOutputStream(xlsfile);
                     InputStream is = c.getInputStream()) {
                    byte[] buffer = new byte[1024 * 1024];
                    int len1 = 0;
                    while ((len1 = is.read(buffer)) > 0) {
                        fos.write(buffer, 0, len1);
                    }
                } finally {
                    c.disconnect();
                }
            } catch (Exception e) {
                // null tells onPostExecute not to open anything. The toast is posted to the UI
                // thread because doInBackground runs on a worker thread.
                xlsfile = null;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MainActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // onPostExecute runs on the UI thread, so OpenXLS can start an activity here.
            super.onPostExecute(result);
            //To Open Excel file after download
            if (xlsfile != null)
                OpenXLS(xlsfile);
        }
    }

    //check Permissions are Granted
    public boolean checkPermissions() {
        // Below Android M, permissions are granted at install time, so the method returns true.
        // From M on, only the missing permissions are requested, and false is returned so the
        // caller waits for onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int result;
            List<String> lPermission = new ArrayList<>();
            for (String p : cpermissions) {
                result = ContextCompat.checkSelfPermission(this, p);
                if (result != PackageManager.PERMISSION_GRANTED) {
                    lPermission.add(p);
                    Log.d("PErmission", "checking");
                }
            }
            if (!lPermission.isEmpty()) {
                requestPermissions(lPermission.toArray(new String[lPermission.size()]), MULTIPLE_PERMISSIONS);
                Log.d("PErmission", "Request");
                return false;
            }
        }
        return true;
    }

    //Permission are Granted or Denied
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the storage request code is handled here; any other code goes to the superclass.
        if (requestCode == MULTIPLE_PERMISSIONS) {
            Map<String, Integer> perms = new HashMap<String, Integer>();
            // Initial
            perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
            perms.put(Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
            Log.d("Permission", "1");
            // The loop is bounded by both array lengths, so mismatched arrays cannot go out of
            // bounds.
            for (int i = 0; i < permissions.length && i < grantResults.length; i++)
                perms.put(permissions[i], grantResults[i]);
            // Check for storage permissions
            if (perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    && perms.get(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                // All Permissions Granted
                Log.d("Permission", "2");
                // Granting both permissions starts the download directly, using the xlsurl set
                // when the costing item was tapped.
                new DownloadXLSFileAsync().execute();
                Log.d("Permission", "3");
            } else {
                // Permission Denied
                Toast.makeText(MainActivity.this, "Some Permission is Denied.", Toast.LENGTH_SHORT)
                        .show();
                Log.d("Permission", "3");
            }
        } else {
            // Other request codes go to the superclass.
            super.onRequestPermissionsResult(requestCode, cpermissions, grantResults);
        }
    }

    /**
     * Same styling as showSnackbar, with the action button's text set to "Update". The dix
     * argument is not read.
     */
    public void showSnackbarWithUpdate(String msg, String dix) {
        Snackbar mySnackbar = Snackbar.make(findViewById(android.R.id.content),
                msg, Snackbar.LENGTH_LONG);
        mySnackbar.show();
        View mySnackbarView = mySnackbar.getView();
        TextView mySnackbarTextView = mySnackbarView.findViewById(R.id.snackbar_text);
        mySnackbarTextView.setTextColor(Color.rgb(255, 193, 7));
        mySnackbarTextView.setAllCaps(true);
        Button tvAction = mySnackbarView.findViewById(R.id.snackbar_action);
        tvAction.setText("Update");
        mySnackbar.show();
    }

    /**
     * Shows a long snackbar over the activity's content view, with amber (255,193,7), upper-cased
     * message text. snackbar_text is the message view id inside the Material snackbar layout.
     */
    public void showSnackbar(String msg) {
        Snackbar mySnackbar = Snackbar.make(findViewById(android.R.id.content),
                msg, Snackbar.LENGTH_LONG);
        mySnackbar.show();
        View mySnackbarView = mySnackbar.getView();
        TextView mySnackbarTextView = mySnackbarView.findViewById(R.id.snackbar_text);
        mySnackbarTextView.setTextColor(Color.rgb(255, 193, 7));
        mySnackbarTextView.setAllCaps(true);
        mySnackbar.show();
    }

    /**
     * Asks for confirmation before leaving. The dialog is not cancelable, so the user must choose
     * Yes or No; No uses a null listener and only closes the dialog.
     */
    @Override
    public void onBackPressed() {
        // show a confirmation dialog before exiting.

        new AlertDialog.Builder(this).setTitle(this.getTitle()).setIcon(R.mipmap.ic_launcher)
                .setMessage("Are you sure want to exit?")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Fragment replacements in this class are not added to the back stack, so
                        // the superclass back handling finishes the activity.
                        MainActivity.super.onBackPressed();
                        MainActivity.super.onBackPressed();
                    }
                }).setNegativeButton("No", null).create().show();
    }

    //Fetches the PDF name from the server
    private class CreatePDFs extends AsyncTask<Void, Void, Void> {

        /**
         * onPreExecute only logs the request URL; the request is made in doInBackground.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d("DAR URL test ", url);
        }

        /**
         * Reads the "PDF" field from the JSON reply to url into PDFName. ErrMsg ends up holding
         * either that name or an error text: "Error 1" for bad JSON, "Error 2" for any other
         * exception.
         */
        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                Log.d("a ", "a");
                // Creating service handler class instance
                ServiceHandler sh = new ServiceHandler();
                Log.d("a ", "b");
                // Making a request to url and getting response
                String jsonStr = sh.makeServiceCall(url, ServiceHandler.GET);
                Log.d("a ", "c");
                if (jsonStr != null) {
                    try {
                        Log.d("a ", "d");
                        JSONObject jsonObj = new JSONObject(jsonStr);
                        Log.d("a ", "e");
                        PDFName = jsonObj.getString("PDF");
                        Log.d("a ", "f");
                        Log.d("PdfName", PDFName);
                        Log.d("a ", "g");
                        ErrMsg = PDFName;
                    } catch (JSONException e) {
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
            // No result handling is done after the task finishes; the values stay in the fields.
            super.onPostExecute(result);
        }
    }

    //CheckDevice
    private class CheckDevice extends AsyncTask<Void, Void, Void> {

        /**
         * Runs on the UI thread before the request. Only spaces are percent-encoded, so other
         * reserved characters in the URL are sent as they are.
         */
        @Override
        protected void onPreExecute() {
            url = url.replace(" ", "%20");
            super.onPreExecute();
            Log.d("URL", url);
        }

        /**
         * Expects an object with "Array", which holds a "Check" array whose entries have access,
         * msg, user, uid, comm, rights and newprod. Each entry overwrites the fields and Globals,
         * so the last entry wins. Malformed JSON, a missing key, or a non-numeric access or
         * newprod value sets allowDevice to 2 with an error message. A NumberFormatException is
         * not a JSONException, so it reaches the outer catch.
         */
        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                // Creating service handler class instance
                ServiceHandler sh = new ServiceHandler();
                // Making a request to url and getting response
                String jsonStr = sh.makeServiceCall(url, ServiceHandler.GET);
                // Globals is written from this worker thread, and read on the UI thread in
                // checkSucess after onPostExecute.
                Globals g = (Globals) getApplicationContext();

                if (jsonStr != null) {
                    try {
                        JSONObject jsonObj = new JSONObject(jsonStr);
                        JSONObject jArray = jsonObj.getJSONObject("Array");
                        // Getting JSON Array node
                        MMCheck = jArray.getJSONArray("Check");
                        for (int i = 0; i < MMCheck.length(); i++) {
                            JSONObject c = MMCheck.getJSONObject(i);
                            allowDevice = Integer.parseInt(c.getString("access"));
                            errormsg = c.getString("msg");
                            user = c.getString("user");
                            userid = c.getString("uid");
                            gCommodity = c.getString("comm");
                            Log.d("Commodity : ", gCommodity);
                            gRights = c.getString("rights");
                            //store in Global Variable
                            g.setUser(user);
                            g.setUserID(userid);
                            g.setgCommodity(gCommodity);
                            g.setRights(gRights);
                            // Only the first commodity is kept for the menu. For example, comm
                            // "Fabric,Yarn" gives Commodity "Fabric", and an empty comm gives "",
                            // which falls into the default branch of checkSucess.
                            String[] ary = gCommodity.split(",");
                            g.setCommodity(ary[0]);
                            Commodity=ary[0];
                            // The same count drives the launcher badge in onPostExecute and the
                            // drawer badge in setupBadge.
                            mNewProdItemCount=Integer.parseInt(c.getString("newprod"));
                            g.setBadgeCount(mNewProdItemCount);
                        }
                    } catch (JSONException e) {
                        errormsg = "Error : " + e.getMessage();
                        allowDevice = 2;
                    }
                } else {
                    errormsg = "Check Internet Connection";
                    allowDevice = 2;
                }
            } catch (Exception e) {
                errormsg = "Error : " + e.getMessage();
                allowDevice = 2;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread, after every field has been written by doInBackground.
            super.onPostExecute(result);
            Log.d("Post Execute ", errormsg);
            //Shortcut Badger
            ShortcutBadger.applyCount(MainActivity.this, mNewProdItemCount);
            // If the reply has an empty "Check" array and no error, allowDevice keeps its initial
            // 0, and the SignUp screen is shown.
            if (allowDevice == 1) {
                // The greeting uses the name from the last "Check" entry before the drawer is
                // built.
                TextView txtUser = findViewById(R.id.user);
                txtUser.setText("Welcome " + user);
                checkSucess();
            } else if (allowDevice == 0) {
                Log.d("Allow Device ", "0");
                // Device not yet allowed: the SignUp fragment fills the content area, and no
                // drawer listener or toolbar is set up.
                Fragment fr = new SignUp();
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.flContent, fr).commit();
            } else if (allowDevice == 2) {
                // The error text from doInBackground is passed to DisplayMessage as its "message"
                // argument.
                Bundle b = new Bundle();
                b.putString("message", errormsg);
                Fragment fr = new DisplayMessage();
                fr.setArguments(b);
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.flContent, fr).commit();
            }
        }
    }

    /**
     * Sends the Firebase token to the server for this device, and logs the "msg" value of the
     * reply. Nothing else in the class reads the result.
     */
    private class UpdateToken extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            // The token is added here, not in onCreate, because it exists only once the Firebase
            // task completes. Executing the task again would add it a second time.
            urlToken=urlToken+"&token="+token;
            url = url.replace(" ", "%20");
            super.onPreExecute();
            Log.d("Token URL", "Updating token");
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                // Creating service handler class instance
                ServiceHandler sh = new ServiceHandler();
                // Making a request to url and getting response
                String jsonStr = sh.makeServiceCall(urlToken, ServiceHandler.GET);

                // Same reply layout as CheckDevice. msg takes the last entry's "msg", or an error
                // text for bad JSON, no reply, or any other exception.
                if (jsonStr != null) {
                    try {
                        JSONObject jsonObj = new JSONObject(jsonStr);
                        JSONObject jArray = jsonObj.getJSONObject("Array");
                        // Getting JSON Array node
                        MMCheck = jArray.getJSONArray("Check");
                        for (int i = 0; i < MMCheck.length(); i++) {
                            JSONObject c = MMCheck.getJSONObject(i);
                            msg = c.getString("msg");
                        }
                    } catch (JSONException e) {
                        msg = "Error : " + e.getMessage();
                    }
                } else {
                    msg = "Check Internet Connection";
                }
            } catch (Exception e) {
                msg = "Error : " + e.getMessage();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // msg is set on every path through doInBackground.
            Log.d("Post Execute ", msg);
        }
    }
}
