/*
 * Shows a sign-in form as a dialog and checks the entered credentials with a remote JSON request.
 * The sign-in button reads both fields, starts the check and closes the form; a progress dialog
 * stays up while an AsyncTask sends the request, and the parsed reply goes to a SignInListener.
 * Reviewer accounts get onSignIn(), standard accounts get onSignIn with their start and end dates,
 * and an empty reply or a non-success status gets onSignInFailed.
 */
package com.taldelia.pubplus.storefront;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.taldelia.pubplus.AppConfiguration;
import com.taldelia.pubplus.Utility;
import com.taldelia.pubplus.storefront.download.RESTClient;
import com.garnorex.autoweek.R;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class SignInDialog extends DialogFragment {

	private SignInListener listener;
	private ProgressDialog waitDlg;
	
	public SignInDialog(SignInListener _listener) {
		listener = _listener;
	}
	
	/**
	 * For the system, which makes the dialog again after a rotation; its activity is the listener.
	 */
	public SignInDialog() {
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {
		// With no listener given, the hosting activity is used and must implement SignInListener,
		// or the cast throws.
		if (listener == null)
			listener = (SignInListener) getActivity();
		View view = inflater.inflate(R.layout.signin, container);
		Button signInButton = (Button) view.findViewById(R.id.signInBtn);
		// Captured once and shared by both button handlers to find the fields and to dismiss.
		final Dialog dlg = getDialog();
		
		signInButton.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				TextView userNameField = (TextView) dlg.findViewById(R.id.signin_username);
				TextView passwordField = (TextView) dlg.findViewById(R.id.signin_password);		
				signIn(userNameField.getText().toString(),passwordField.getText().toString());
				// The form closes as soon as the request starts; the outcome is reported only
				// through the listener.
				dlg.dismiss();
			}
			
		});
		
		Button cancelButton = (Button) view.findViewById(R.id.signInCancel);
		cancelButton.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {			
				dlg.dismiss();
			}
			
		});
		
		getDialog().setTitle("Sign In");
		
		
		return view;
    }
	
	private void signIn(String username, String password) {
        //need to make a verification request
    	//display a progress dialog to the user
    	waitDlg = ProgressDialog.show(this.getActivity(), "Signing In...","Please wait while signing in.", true, false);
    	AsyncTask<String,Void,String> task = new AsyncTask<String,Void,String>() {

			@Override
			protected String doInBackground(String... params) {
				RESTClient client = new RESTClient();
				String username = params[0];
				String password = params[1];
				String value = "";
	        	// An empty username skips the request and returns an empty string, which
	        	// onPostExecute reports as a failure.
	        	if (!username.isEmpty()) {
	        		// Username and password go through JSONObject.quote, so quotes and backslashes
	        		// in them are escaped inside the request body.
	        		String url = "{\"method\":\"verify_subscriber\",\"id\":\"YOUR_REQUEST_ID\",\"params\":[" + AppConfiguration.kPubId + "," + AppConfiguration.kMagId + "," + JSONObject.quote(username) + "," + JSONObject.quote(password) + ",\"taldelia\",\"YOUR_API_KEY\"], \"version\":\"1.0\"}";
	        		value = client.callRestAPI(url);
	        	}
	        	return value;
			}

			@Override
			protected void onPostExecute(String response) {
				waitDlg.cancel();
				waitDlg = null;
				//response is our response message to the sign-in
				if (response.isEmpty()) {
					listener.onSignInFailed();
					return;
				}
				try {
					JSONObject result = new JSONObject(response);
					JSONObject resultObj = result.getJSONObject("result");
					// The status must equal "success" exactly; any other value counts as a
					// failure.
					if (resultObj.getString("status").compareTo("success")== 0) {
						String userType = resultObj.getString("user_type");
						// A user_type other than reviewer or standard calls no listener method at
						// all.
						if (userType.compareTo("reviewer") == 0) {
							listener.onSignIn();
						}
						else if (userType.compareTo("standard") == 0) {
							String startDateStr = resultObj.getString("startDate");
							String endDateStr = resultObj.getString("validtill");
							Date startDate = Utility.getDateFromDateString(startDateStr);
							Date endDate = Utility.getDateFromDateString(endDateStr);
							listener.onSignIn(startDate,endDate);
						}
					} else {
						listener.onSignInFailed();
					}
				} catch (JSONException e) {
					//malformed response, ignored
					
				}
			}
    	};
    	// The two trailing nulls become params[2] and params[3]; only the first two are read.
    	task.execute(username,password,null,null);
	}
}
