/*
 * Renders the subscribed publishers as rows, each showing a name and a cancel icon. Tapping the
 * icon removes that publisher's subscription through INewsApp and then asks the list to redraw
 * from the adapter's list.
 */
package com.ObriLor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.TalteBex.R;

import java.util.ArrayList;

public class PublisherSettingsListAdapter extends ArrayAdapter<PublisherInfo> {

	private Context _context;
	private int _resourceId;
	private ArrayList<PublisherInfo> _publisherList;
	
	public PublisherSettingsListAdapter(Context context, int resourceId, ArrayList<PublisherInfo> items) {
		super(context, resourceId, items);
		this._context = context;
		this._resourceId = resourceId;
		this._publisherList = items;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		
		if (v == null) {
            LayoutInflater vi = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(this._resourceId, null);
        }
		
		// A null item leaves the row exactly as it was inflated or recycled.
		final PublisherInfo pi = this._publisherList.get(position);
		if(pi != null) {
			ImageView img = (ImageView)v.findViewById(R.id.setPubItem_actionBtn);
			if(img != null) {
				img.setImageResource(R.drawable.small_cancel);
			}
			
			TextView txt = (TextView)v.findViewById(R.id.setPubItem_name);
			if(txt != null) {
				txt.setText(pi.Name);
			}
			
			// The listener is replaced on every bind, so a recycled row acts on the publisher it
			// currently shows.
			img.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					INewsApp.removeSubscription(pi);
					notifyDataSetChanged();
				}
			});
		}
		
		return v;
	}
}
