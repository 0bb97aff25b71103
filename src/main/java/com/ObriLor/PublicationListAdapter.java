package com.ObriLor;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.TalteBex.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Adapter class used to render a publication list view.
 */
final class PublicationListAdapter extends ArrayAdapter<PublicationInfo> {
	
	private Context _context;
	private int _resourceId;
	private ArrayList<PublicationInfo> _publicationList;
	
	/**
	 * Constructor initializes data members and requests a list of items to display.
	 * @param context - Context of the parent view.
	 * @param resourceId - The layout ID from the R.layout class for the row items.
	 * @param items - Set of items to enumerate.
	 */
	public PublicationListAdapter(Context context, int resourceId, ArrayList<PublicationInfo> items) {
		super(context, resourceId, items);
		this._context = context;
		this._resourceId = resourceId;
		this._publicationList = items;
	}

	/**
	 * Rows are recycled, so click handlers are set again on every call. Otherwise a reused row
	 * would open the wrong publication.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Shows the latest run date as month-day-year with two-digit month and day.
		SimpleDateFormat dtFormat = new SimpleDateFormat("MM-dd-yyyy");
		
		View v = convertView;
        if (v == null) {
            LayoutInflater vi = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(this._resourceId, null);
        }

        PublicationInfo p = this._publicationList.get(position);
        // If the publisher is not found, the row comes back as freshly inflated, so a recycled
        // view does not keep the previous item's content and clicks.
        if (p != null) {
        	PublisherInfo publisher = INewsApp.findPublisher(p.PublisherId);
        	if (publisher != null) {
        		ImageView front = (ImageView)v.findViewById(R.id.frontPage);
		        if (front != null) {
		        	// The cover is fetched using the publisher's code and the publication's id.
		        	front.setImageDrawable(INewsApp.iNewsAPI.getFront(publisher.Code, p.Id));
		        	Log.d("Image size: ", "W: " + front.getDrawable().getIntrinsicWidth() + " H: " + front.getDrawable().getIntrinsicHeight());
		        }
		        TextView pubName = (TextView)v.findViewById(R.id.pubTitle);
		        if (pubName != null) {
		        	pubName.setText(p.Name);
		        }
		        TextView pubDate = (TextView)v.findViewById(R.id.pubDate);
		        if (pubDate != null) {
		        	pubDate.setText(dtFormat.format(p.LatestRundate));
		        }
		        ImageView calImg = (ImageView)v.findViewById(R.id.calButton);
		        if (calImg != null) {
		        	calImg.setOnClickListener(new CalendarClickHandler(this._context, p.Id));
		        }
		        
		        v.setOnClickListener(new PublicationClickHandler(this._context, p.Id));
        	} else if (convertView != null) {
        		LayoutInflater vi = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        		v = vi.inflate(this._resourceId, null);
        	}
        }
		
		return v;
	}

	/**
	 * Handles the click event for the calendar button in a publication list item.
	 */
	final class CalendarClickHandler implements View.OnClickListener {
		private String _pubId;
		private Context _context;
		
		/**
		 * Initializes the data members.
		 * @param c - Context of the parent activity.
		 * @param pubId - ID of the publication in the list item.
		 */
		public CalendarClickHandler(Context c, String pubId) {
			this._context = c;
			this._pubId = pubId;
		}
		
		@Override
		public void onClick(View arg0) {
			((INewsOnTheGoActivity)this._context).switchToCalendarView(_pubId);
		}
	}
	
	/**
	 * Handles the click event on the body surrounding the list item's child controls to open the
	 * selected publication for reading.
	 */
	final class PublicationClickHandler implements View.OnClickListener {
		private String _pubId;
		private Context _context;
		
		/**
		 * Initializes the data members.
		 * @param c - Context of the PublicationListAdapter's parent activity.
		 * @param pubId - ID of the publication in the list item.
		 */
		public PublicationClickHandler(Context c, String pubId) {
			this._context = c;
			this._pubId = pubId;
		}
		
		@Override
		public void onClick(View arg0) {
			((INewsOnTheGoActivity)this._context).openPublicationForReading(_pubId);
		}
	}
}
