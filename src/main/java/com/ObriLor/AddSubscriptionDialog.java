/*
 * Dialog version of the new-subscription form that only collects input and leaves registration to
 * its caller. The constructor fills a spinner with publisher names and a parallel list of
 * publisher ids in the same order, so a spinner position maps straight to an id. OK dismisses the
 * dialog and Cancel cancels it, recording which one was used. After the dialog closes, the caller
 * reads isCancelled, getSelectedId, getLogin and getPwd.
 */
package com.ObriLor;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.TalteBex.R;

import java.util.ArrayList;

public final class AddSubscriptionDialog extends Dialog 
{
    /**
     * Index i holds the id of the publisher shown at spinner position i, because ids and names are
     * filled in the same loop.
     */
    private ArrayList<String> 	_ids = new ArrayList<String>();
    private boolean _cancel = false;
    
    public String SelectedId;
    
	public AddSubscriptionDialog(Context context, ArrayList<PublisherInfo> publisherList)
	{
		super(context);
		setContentView(R.layout.newsubscription);
		
		//Cancel button
		View cancelBtn = findViewById(R.id.newSubDlg_cancelButton);
		cancelBtn.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View view) 
			{
				// Set before cancel() so the flag is already true when any cancel or dismiss
				// listener reads isCancelled().
				_cancel = true;
				cancel();
			}
		});
		
		//Ok Button
		View okBtn = findViewById(R.id.newSubDlg_okButton);
		okBtn.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View view) 
			{
				_cancel = false;
				dismiss();
			}
		});
		
		String[] names = new String[publisherList.size()];
		int i = 0;
		for (PublisherInfo pi : publisherList) 
		{
			_ids.add(pi.Id);
			names[i++] = pi.Name;
		}
		
		//Init spinner
		Spinner s = (Spinner) findViewById(R.id.publisherSpinner);
		// Gingerbread and later use the app's own spinner_layout; older versions use the
		// platform's simple spinner item.
		if(INewsApp.getDroidVer() >= Build.VERSION_CODES.GINGERBREAD)
		{
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.spinner_layout, names);
			s.setAdapter(adapter);
		}
		else
		{
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, names);
			s.setAdapter(adapter);
		}
	}
	
	//Returns true if user cancels operation
	public boolean isCancelled()
	{
		return _cancel;
	}
	
	//Returns the selected publisher ID, or null if nothing is selected
	public String getSelectedId()
	{
		Spinner spinner = ((Spinner)findViewById(R.id.publisherSpinner));
		int idx = spinner.getSelectedItemPosition();
		// Position -1 (no selection, for example with an empty publisher list) or any index past
		// the id list yields null instead of an exception.
		if(idx < 0 || idx >= (_ids.size())) return null;
		return _ids.get(idx);
	}
	
	public String getLogin()
	{
		EditText txt = (EditText)findViewById(R.id.addSub_login);
		return txt.getText().toString();
	}
	
	public String getPwd()
	{
		EditText txt = (EditText)findViewById(R.id.addSub_password);
		return txt.getText().toString();
	}
}
