/*
 * Runs the login screen for one publisher, picked by the "publisher_id" extra and looked up in
 * INewsApp's publisher list. onCreate decides between three paths: return RESULT_OK at once when
 * the publisher's preferences already record a login, show the locked-down form when opened from
 * the menu, or show the login form and wire its buttons to register(). register() opens a blocking
 * dialog and starts LoginTask off the UI thread. On success LoginTask records the login, adds the
 * publisher and its publications to INewsApp and the database, saves the zip code and finishes
 * with RESULT_OK; on failure the screen stays open for another try.
 */
package com.ObriLor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.TalteBex.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Simple activity which handles the login flow for a publisher that requires a username/password.
 *
 */
public class SinglePubSubscribe extends Activity {
	/**
	 * Shared list from INewsApp, searched by publisher id in onCreate.
	 */
	private ArrayList<PublisherInfo> _pubList;
	private EditText login;
	private EditText pwd;
	private LinearLayout sub_layout;
	private SharedPreferences prefs = null;
	private String _publisherId, _publicationId;
	private ImageView pub_logo;
	private boolean registered;
	private PublisherInfo _pubInfo;
	private TextView _zip;
	private ProgressDialog _dialog;
	/**
	 * Static, so every instance shares it; each launch overwrites it from its intent and the back
	 * key resets it to false.
	 */
	public static boolean _fromMenu;
	/**
	 * Written by LogoDownloadTask's background step and read only in its onPostExecute on the UI
	 * thread.
	 */
	private Drawable logo;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_single);
		_zip = (TextView) this.findViewById(R.id.et_zip);
		pub_logo = (ImageView) this.findViewById(R.id.pub_logo);
		_publisherId = this.getIntent().getStringExtra("publisher_id");
		_publicationId = this.getIntent().getStringExtra("publication_id");
		_fromMenu = this.getIntent().getBooleanExtra("from_menu", false);
		_pubList = INewsApp.getPublisherList();
		login = (EditText) this.findViewById(R.id.login);
		pwd = (EditText) this.findViewById(R.id.pwd);
		sub_layout = (LinearLayout) this.findViewById(R.id.sub_layout);
		final TextView sub_lbl = (TextView) this.findViewById(R.id.sub_lbl);
		ImageButton sub_btn = (ImageButton) this.findViewById(R.id.sub_btn);
		
		if(INewsApp.getDroidVer() >= Build.VERSION_CODES.GINGERBREAD){
			login.setTextColor(Color.BLACK);
			pwd.setTextColor(Color.BLACK);
			_zip.setTextColor(Color.BLACK);
		}
		
		if (_zip != null){
			_zip.setText(INewsApp.getSettings().getZipCode());
		}
		
		Log.d("onCreate", Integer.toString(_pubList.size()));
		
		//get the publisher info so we can save registered state
		for(int i = 0; i < _pubList.size(); i++){
			if(_pubList.get(i).Id.equalsIgnoreCase(_publisherId)){
				_pubInfo = _pubList.get(i);
			}
		}
		
		registered = false;
		// Not from the menu with a known publisher, the answer comes from the "registered" flag in
		// the "<Name>-prefs" file, false if never written; from the menu with a known publisher it
		// is taken as true without reading it; an unknown publisher stays false.
		if(_fromMenu == false && _pubInfo != null){
			prefs = this.getSharedPreferences(_pubInfo.Name+"-prefs", MODE_PRIVATE);
			registered = prefs.getBoolean("registered", false);
		} else if(_pubInfo != null){
			registered = true;
		}
		
		if(registered == true && _fromMenu == true){
			//opened from the menu: only the zip code stays editable
			login.setEnabled(false);
			login.setFocusable(false);
			pwd.setEnabled(false);
			pwd.setFocusable(false);
			_zip.setFocusable(true);
			sub_lbl.setText("Subscribed");
		}
		
		// finish() does not end onCreate, but both blocks below require registered to be false, so
		// nothing else runs on this path.
		if(registered == true && _fromMenu == false){
			//already registered, return to the caller
			Intent intent = new Intent();
			setResult(RESULT_OK, intent);
			finish();
		}
		
		// An unknown publisher has nothing to log in to: no login is offered, and back saves the zip.
		if(registered == false && _fromMenu == false && _pubInfo != null){
			//not registered yet, so show the login UI
			TextView settings_lbl = (TextView)this.findViewById(R.id.settings_lbl);
			settings_lbl.setText("Login: "+ _pubInfo.Name);
	        
	        Log.d("onCreate", _pubInfo.Code);
	        Log.d("onCreate", _pubInfo.Id);
	        Log.d("onCreate", _pubInfo.Name);
	        
	        // Started only here, where _pubInfo is known to be non-null, which the task relies on.
	        new LogoDownloadTask().execute();
	          
			sub_lbl.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					register();
				}
			});
			
			sub_btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					register();
				}
			});
			
			sub_layout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					register();
				}
			});
		}
		// Where the login UI above applies, logs in right away with credentials supplied by
		// INewsApp.
		if(INewsApp.supportsAutoLogin() && registered == false && _pubInfo != null){
			login.setText(INewsApp.getAutoLoginUserName());
			pwd.setText(INewsApp.getAutoLoginPassWord());
			register();
		}
	}
	
	/**
	 * Reads the fields at call time. The blocking dialog stays up until LoginTask.onPostExecute
	 * dismisses it, or onDestroy if the screen goes first.
	 */
	private void register(){
        String userName = login.getText().toString();
        String passWord = pwd.getText().toString();
        
        _dialog = ProgressDialog.show(this, "Authenticating", "Please wait...", true);
        
        // Each call starts a new task and replaces _dialog, so credentials are read from the
        // fields as they are at this moment.
        new LoginTask(_pubInfo, userName, passWord).execute();
	}
	
	/**
	 * Opens the reader only when the id is in the subscription list, passing the latest run date
	 * as zero-padded month-day-year; an unknown id does nothing. finish() only marks the activity
	 * for closing, so startActivity after it still launches the reader.
	 */
	private void openPublicationForReading(String pubId) {
        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy");
        PublicationInfo pub = findPublication(pubId);
        if (pub != null) {
        	Intent intent = new Intent (getApplicationContext(), ReaderActivity.class);
        	intent.putExtra("publicationId", pub.Id);
        	intent.putExtra("rundate", sdf.format(pub.LatestRundate));
        	finish();
        	startActivity(intent);
        }
	}
	
	/**
	 * Exact, case-sensitive id match, unlike the case-insensitive lookup in onCreate; returns the
	 * first match or null.
	 */
	private PublicationInfo findPublication(String id) {
		for (PublicationInfo pub : INewsApp.getSubscriptionList()) {
			if (pub.Id.equals(id)) {
				return pub;
			}
		}
		return null;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press is handled; key repeats and other keys go to the default
		// handling. Back always reports RESULT_OK, whether or not a login happened.
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0){
			_fromMenu = false;
			saveZipCode();
			Toast.makeText(this, "Settings saved.", Toast.LENGTH_LONG).show();
			
			Intent intent = new Intent();
			setResult(RESULT_OK, intent);
			finish();
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		// A login still running would otherwise dismiss this dialog after its window is gone.
		if(_dialog != null){
			_dialog.dismiss();
		}
	}
	
	private void saveZipCode() {
		// An empty field leaves the stored zip code untouched; a non-empty one goes to both the
		// in-memory settings and the database.
		if(!_zip.getText().toString().equals("")){
			String zip = _zip.getText().toString();
			INewsApp.getSettings().setZipCode(zip);
			INewsApp.getDatabase().updateSettings(zip);
		}
	}

	/**
	 * Holds its own copy of the credentials and publisher, so later edits to the fields do not
	 * affect a running login.
	 */
	private class LoginTask extends AsyncTask<Void, Void, Void> {
		private PublisherInfo _info;
		private boolean _reg;
		private String _usr, _pwd;
		
		public LoginTask(PublisherInfo info, String usr, String pwd)
		{
			_info = info;
			_usr = usr;
			_pwd = pwd;
			_reg = false;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			_reg = INewsApp.iNewsAPI.registerUser(_info.Code, _usr, _pwd, INewsApp.getDeviceId_2(), INewsApp.getDeviceName(), INewsApp.getDeviceVer());
			
			if(_reg)
			{
				//add publisher to active subscription list
				INewsApp.addActivePublisher(_info);
				
				// commit() writes synchronously to the same key onCreate reads, so the next launch
				// for this publisher returns at once.
				SharedPreferences prefs = SinglePubSubscribe.this.getSharedPreferences(_pubInfo.Name+"-prefs", MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("registered", true);
				editor.commit();
				saveZipCode();
				
                ArrayList<PublicationInfo> list = INewsApp.iNewsAPI.getPublicationList(_info.Code, INewsApp.getDeviceId_2());

                // Each publication gets this publisher's Id before it is added to the subscription
                // list and the database.
                for (int i = 0; i < list.size(); i++) {
                    PublicationInfo pi = list.get(i);
                    pi.PublisherId = _info.Id;

                    //add pubs to active subscription pubs
                    INewsApp.addSubscription(pi);
                    INewsApp.getDatabase().insertPublication(pi);
                }
                
                // When enabled, the credentials are also kept in iNews's static fields and passed
                // to recordThirdPartySettings.
                if(INewsApp.useRTA()){
                	INewsApp.recordThirdPartySettings(_usr, _pwd);
                	iNews.userName = _usr;
                	iNews.passWord = _pwd;
                }
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(final Void unused){
			// Dismissed first on both outcomes, so a failure never leaves the blocking dialog up.
			_dialog.dismiss();
			if(_reg){
				Intent intent = new Intent();
				setResult(RESULT_OK, intent);
				finish();
			} else {
				// Hides the keyboard so the error toast is visible; the activity stays open for
				// the user to retry.
				InputMethodManager imm = (InputMethodManager)getSystemService(INewsApp.getContext().INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(pwd.getWindowToken(), 0);
				Toast.makeText(SinglePubSubscribe.this, "Invalid Username or Password!", Toast.LENGTH_LONG).show();
			}
			super.onPostExecute(unused);
		}
	}
	
	final class LogoDownloadTask extends AsyncTask<Void, Void, Void>{

		@Override
		protected Void doInBackground(Void... params) {
			logo = INewsApp.iNewsAPI.getPublisherLogo(_pubInfo.Code, _pubInfo.Name);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			pub_logo.setImageDrawable(logo);
		}
		
	}
}
