/*
 * Feeds a spinner with publishers that are not yet active. Position 0 holds a placeholder entry
 * prompting a choice, followed by the given publishers whose code is not found in
 * INewsApp.getActivePublishers(). The list is built once in the constructor and is not refreshed
 * afterwards.
 */
package com.ObriLor;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.TalteBex.R;

import java.util.ArrayList;

final class PublisherSpinnerAdapter extends BaseAdapter {
	
	private ArrayList<PublisherInfo> _publisherList;
	private ArrayList<PublisherInfo> _activeList;
	
	private Context _context;
	
	public PublisherSpinnerAdapter(Context context, ArrayList<PublisherInfo> publishers) {
		this._context = context;
		
		// The active list is read once, so subscriptions made later do not change what this
		// adapter shows.
		_activeList = INewsApp.getActivePublishers();
		
		// The placeholder uses "0000" as both id and code, which lets callers recognise it.
		PublisherInfo _selectPublisher = new PublisherInfo("0000", "", "Please Select a Publisher...", "0000");
		this._publisherList = new ArrayList<PublisherInfo>();
		this._publisherList.add(_selectPublisher);
		// Order follows the given list, minus active entries; e.g. given [X, Y, Z] with Y active,
		// the result is [placeholder, X, Z].
		for(int i = 0; i < publishers.size(); i++) {
			if(!isActive(publishers.get(i).Code))
				this._publisherList.add(publishers.get(i));
		}
	}
	
	public int getCount() {
		return this._publisherList.size();
	}
	
	public Object getItem(int position) {
		return this._publisherList.get(position);
	}

	public long getItemId(int position) {
		// The item id is the hash of the publisher's Id string, so two publishers with colliding
		// hashes share an id.
		return this._publisherList.get(position).Id.hashCode();
	}
	
	private boolean isActive(String code) {
		for(int i = 0; i < _activeList.size(); i++) {
			// Matches by code only, a linear scan over the active list for each candidate.
			if(_activeList.get(i).Code.equals(code))
				return true;
		}
		return false;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
        if (v == null) {
            LayoutInflater vi = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.publisherspinneritem, null);
        }

        TextView txt = (TextView)v.findViewById(R.id.publisherName);
        if(txt != null) {
        	txt.setText(this._publisherList.get(position).Name);
        	// Text is forced to black only from Gingerbread on; earlier versions keep the layout's
        	// colour.
        	if(INewsApp.getDroidVer() >= Build.VERSION_CODES.GINGERBREAD)
        		txt.setTextColor(Color.BLACK);
        }
		
		return v;
	}
}
