/*
 * Lets the user pick a publisher and enter a login and password, then registers this device with
 * that publisher in the background. The OK handler checks the spinner choice and network access,
 * shows a progress dialog and starts LoginTask. On success the task records the publisher as
 * active, fetches its publications and stores each one as a subscription and in the local
 * database. Its post step then closes the screen or reports the failure. The progress dialog is
 * shared state: the click handler creates it and the task dismisses it.
 */
package com.ObriLor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.TalteBex.R;

import java.util.ArrayList;

public class AddSubActivity extends Activity 
{
    private TextView _login;
    private TextView _pwd;
 	private ArrayList<PublisherInfo> _publisherList;
 	private Spinner  _spinner;
 	private ProgressDialog _dialog;

 	@Override
 	public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.newsubscription);
        // The same list backs the spinner adapter, so each spinner item is a PublisherInfo and can
        // be cast back in the OK handler.
        _publisherList = INewsApp.getPublisherList();
        _login = (TextView)findViewById(R.id.addSub_login);
        _pwd = (TextView)findViewById(R.id.addSub_password);
        _spinner = (Spinner)findViewById(R.id.publisherSpinner);
        _spinner.setAdapter(new PublisherSpinnerAdapter(INewsApp.getContext(), _publisherList));
        if(INewsApp.getDroidVer() >= Build.VERSION_CODES.GINGERBREAD)
        {
	        _login.setTextColor(Color.BLACK);
	        _pwd.setTextColor(Color.BLACK);
        }
        Button btn = (Button) findViewById(R.id.newSubDlg_okButton);
        btn.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v)
            {
            	PublisherInfo info = (PublisherInfo)_spinner.getSelectedItem();
            	// Id "0000" is treated as the "no publisher chosen" entry, so it only triggers a
            	// prompt and no login is attempted.
            	if(info.Id.equals("0000"))
            	{
            		Toast.makeText(AddSubActivity.this, "Please select a publisher.", Toast.LENGTH_LONG).show();
            	}
            	else
            	{		
            		if(!INewsApp.isNetworkAvailable())
            		{
            			Toast.makeText(AddSubActivity.this, "Unable to register. Internet connection unavailable.", 
            			Toast.LENGTH_LONG).show();
            		}
            		else if (info != null)
		            {
	            		String user = _login.getText().toString();
	            		String pwd = _pwd.getText().toString();
	            		
	            		// Stored in a field because onPostExecute dismisses it, so it has to be
	            		// shown before the task is started.
	            		_dialog = ProgressDialog.show(AddSubActivity.this, "Authenticating", "Please wait...", true);
	            		new LoginTask(info,user,pwd).execute();
		            }
            	}
             
            }
        });
        
        btn = (Button) findViewById(R.id.newSubDlg_cancelButton);
        btn.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                finish();
            }
        });
    }
 	
 	/**
 	 * Registers off the UI thread; _reg carries the server's answer from doInBackground to
 	 * onPostExecute, which decides whether the screen closes.
 	 */
 	private class LoginTask extends AsyncTask<Void, Void, Void>
 	{
 		private PublisherInfo _info;
 		private String _usr;
 		private String _pwd;
 		private boolean _reg;
 		
 		public LoginTask(PublisherInfo info, String usr, String pwd)
 		{
 			_info = info;
 			_usr = usr;
 			_pwd = pwd;
 			_reg = false;
 		}
 		
 		protected Void doInBackground(Void... params)
 		{
			// Sends the publisher Code, the typed credentials and the device id, name and version;
			// a false result skips all the local bookkeeping below.
			_reg = INewsApp.iNewsAPI.registerUser(_info.Code, _usr,_pwd, INewsApp.getDeviceId_2(), INewsApp.getDeviceName(), INewsApp.getDeviceVer());
			if(_reg)
			{
				//add the active publisher
    			INewsApp.addActivePublisher(_info);
    			
    			//Create subscription for each publication for this publisher
    			ArrayList<PublicationInfo> list =  INewsApp.iNewsAPI.getPublicationList(_info.Code, INewsApp.getDeviceId_2());
                // Each fetched publication is stamped with the publisher's Id before it is stored,
                // which links the subscription and its database row back to this publisher.
                for(int i=0; i<list.size(); i++)
                {
                	PublicationInfo pi = list.get(i);
                	pi.PublisherId = _info.Id;
                	//Add to subscription list
                	INewsApp.addSubscription(pi);
                	
                	//Also insert into local database
                	INewsApp.getDatabase().insertPublication(pi);
                }
                
                //if RTA is in use then record the username/pwd as third party settings
                if(INewsApp.useRTA())
                {
                	// Credentials are kept only when useRTA() is true; otherwise they are used for
                	// this registration alone.
                	INewsApp.recordThirdPartySettings(_usr, _pwd);
                }
				
               
			}
 			return null;
 		}
 		
 		protected void onPostExecute(Void result)
 		{
 			_dialog.dismiss();
 			
 			// Any false result from registerUser ends up in the same "invalid username or
 			// password" message, whatever the cause.
 			if(_reg)
 			{
 				AddSubActivity.this.finish();
 			}
 			else
 			{
 				// Hides the soft keyboard attached to the password field's window before showing
 				// the error toast; the screen stays open so the user can retry.
 				InputMethodManager imm = (InputMethodManager)AddSubActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
 				imm.hideSoftInputFromWindow(AddSubActivity.this._pwd.getWindowToken(), 0);
 				Toast.makeText(AddSubActivity.this, "Invalid Username or Password!", Toast.LENGTH_LONG).show();
 			}
 			super.onPostExecute(result);
 		}
 	}
}
