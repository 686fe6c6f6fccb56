/*
 * Registers a device that the server does not recognise. The user enters a name, phone and email;
 * these are checked and sent with the device id, module and a phone or tablet type as a GET
 * request through ServiceHandler. The base URL with device id and module is built once in
 * onCreateView. The task appends the encoded fields in onPreExecute, reads the server's reply on a
 * worker thread and, if a message came back, replaces the content with DisplayMessage showing it.
 * Errors appear as toasts and leave the form in place, and Cancel finishes the host activity.
 */
package com.obrora.sudarshana.activitymanager;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignUp extends Fragment {
	String name;
	String phone;
	String email;
	String deviceType;
	String message;
	TextInputLayout inputLayoutName;
	TextInputLayout inputLayoutPhone;
	TextInputLayout inputLayoutEmail;
	EditText txtName;
	EditText txtPhone;
	EditText txtemail;
	Button btnSubmit;
	Button btnCancel;
	String url;
	String DeviceID;
	String Module;
	String sName;
	String sPhone;
	String semail;
	private String baseurl;
	private String PHPPage;
	JSONArray CheckMsg = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        Log.d("Sign up Fragment ", "On Create View");
        View rootView = inflater.inflate(R.layout.signup, container, false);

        // Locks the host activity to portrait; the setting belongs to the activity, so it stays
        // after this fragment is replaced.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		Log.d("Fragment", "Inflate");
    	Globals globals = ((Globals)getActivity().getApplicationContext());

    	PHPPage = globals.getPHPPage();
        DeviceID = globals.getDeviceID();
        Module = globals.getModule();
        // Device id and module are appended as they are, without encoding.
        baseurl = "https://server.example/ActivityManager/" + PHPPage + "?flag=unauthenticate&deviceid=";
        
        Log.d("DeviceID", "DeviceID");
        Log.d("Module", "Module");

		name = "";
		phone = "";
		email = "";
		deviceType = "";
		inputLayoutName = (TextInputLayout)rootView.findViewById(R.id.input_layout_Name);
		inputLayoutPhone = (TextInputLayout)rootView.findViewById(R.id.input_layout_phone);
		inputLayoutEmail = (TextInputLayout)rootView.findViewById(R.id.input_layout_email);
		txtName = (EditText)rootView.findViewById(R.id.txtname);
		txtPhone = (EditText)rootView.findViewById(R.id.txtPhone);
		txtemail = (EditText)rootView.findViewById(R.id.txtemail);
		// Sent as deviceType; decided once, when the view is created.
		deviceType = "Phone";
	    	if (checkIsTablet()) {
	    		deviceType = "Tablet";
	    	}
		baseurl = baseurl + DeviceID;
		baseurl = baseurl + "&module=" + Module;

		txtName.setText(name);
		txtPhone.setText(phone);
		txtemail.setText(email);
		
		btnSubmit = (Button)rootView.findViewById(R.id.btnSubmit);
		btnSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Copied into fields because the task builds its URL from them in onPreExecute.
				sName = txtName.getText().toString();
				sPhone = txtPhone.getText().toString();
				semail = txtemail.getText().toString();
	    		if (validate()) {
					// Spaces are removed only after validation, so "98765 4321" passes the
					// 10-character check but is sent as 9 digits.
					sPhone = sPhone.replace(" ", "");
					new UnauthenticatedUser().execute();
	    		}
			}
		});
		btnCancel = (Button)rootView.findViewById(R.id.btncancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    Intent startMain = new Intent(Intent.ACTION_MAIN);
			    startMain.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			    startMain.addCategory(Intent.CATEGORY_HOME);
			    // Closes the host activity, leaving sign-up without sending anything.
			    getActivity().finish();
			}
		});
		return rootView;
	}	
    /**
     * Checks the fields in order and stops at the first failure, showing its error and focusing
     * it; errors on fields that passed are cleared. The name must not be blank, the phone needs at
     * least 10 characters and the email at least 5, each counted after trimming.
     */
    private boolean validate() {
        if (txtName.getText().toString().trim().isEmpty()) {
        	inputLayoutName.setError("Enter Name");
        	txtName.requestFocus();
            return false;
        }
        else inputLayoutName.setErrorEnabled(false);
        
        if (txtPhone.getText().toString().trim().length() < 10) {
        	inputLayoutPhone.setError("Enter Valid Phone Number");
        	txtPhone.requestFocus();
        	return false;
        }
        else inputLayoutPhone.setErrorEnabled(false);
        if (txtemail.getText().toString().trim().length() < 5) {
        	inputLayoutEmail.setError("Enter Email");
        	txtemail.requestFocus();
        	return false;
        }
	        else inputLayoutEmail.setErrorEnabled(false);
        return true;
    }
    /**
     * Estimates the physical diagonal from pixel size and dpi: 1080x1920 at 420 dpi gives 2.57 by
     * 4.57 inches, a diagonal of about 5.2, so Phone; 7 inches or more counts as Tablet. The
     * fragment must be attached to an Activity.
     */
    private boolean checkIsTablet() {
    	Display display = ((Activity) this.getContext()).getWindowManager().getDefaultDisplay();
    	DisplayMetrics metrics = new DisplayMetrics();
	    display.getMetrics(metrics);
	    float widthInches = metrics.widthPixels / metrics.xdpi;
	    float heightInches = metrics.heightPixels / metrics.ydpi;
	    double diagonalInches = Math.sqrt(Math.pow(widthInches, 2) + Math.pow(heightInches, 2));
	    return diagonalInches >= 7.0;
	}
	
	private class UnauthenticatedUser extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			// Uri.encode percent-encodes the name, phone and email, so the replace only changes
			// spaces in the base part or in deviceType.
			url = baseurl + "&name=" + Uri.encode(sName) + "&phone=" + Uri.encode(sPhone) + "&email=" + Uri.encode(semail) + "&deviceType=" + deviceType;
			url = url.replace(" ", "%20");

        	Log.d("Login URL", url);
			super.onPreExecute();
		}
		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				final ServiceHandler sh = new ServiceHandler();
				String jsonStr = sh.makeServiceCall(url, ServiceHandler.GET);
				if (jsonStr != null) {
					try {
						JSONObject jsonObj = new JSONObject(jsonStr);
						// A missing Check key throws JSONException and is shown as a toast; with
						// several entries the last msg wins, and an empty array leaves message
						// null.
						CheckMsg = jsonObj.getJSONArray("Check");
						
		                for (int i = 0; i < CheckMsg.length(); i++) {
		                    JSONObject c = CheckMsg.getJSONObject(i);
		                    message = c.getString("msg");
		                }
					} catch (final JSONException e) {
						// Toasts are posted to the UI thread because doInBackground runs on a
						// worker thread.
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(getActivity(),"Error : " + e.getMessage(), Toast.LENGTH_LONG).show();
							}
						});
					}
				} else {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(getActivity(),"Check Internet Connection", Toast.LENGTH_LONG).show();
						}
					});
				}
			} catch (Exception e) {
			    getActivity().runOnUiThread(new Runnable() {
			        @Override
			        public void run() {
			            Toast.makeText(getActivity(),"Error : " + e.getMessage(), Toast.LENGTH_SHORT).show();
			        }
			    });
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// A null message means no reply text was read, so the form stays on screen.
			if (message == null) {
				return;
			}
			Bundle bundle = new Bundle();
			bundle.putString("message", message);
			Fragment fragment = new DisplayMessage();
			fragment.setArguments(bundle);
			FragmentManager fragmentManager  = getFragmentManager();
			fragmentManager.beginTransaction().replace(R.id.flContent, fragment).commit();
		}
	}
}
