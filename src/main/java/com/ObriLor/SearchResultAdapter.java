/*
 * Shows each search result as a row with the story title, the snippet with the search term
 * highlighted, and the story's occurrence count. The term is read from SearchActivity's static
 * query field on every call, so rows use whatever query was set last. getView inflates the
 * list_item layout only when no row is recycled.
 */
package com.ObriLor;

import android.content.Context;
import android.text.Spannable;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.TalteBex.R;

import java.util.ArrayList;

public class SearchResultAdapter extends ArrayAdapter<SearchResult> {
	private ArrayList<SearchResult> items;
	private Context context;    

	public SearchResultAdapter(Context context, int textViewResourceId, ArrayList<SearchResult> items) {
	    super(context, textViewResourceId, items);
	    this.items = items;
	    this.context = context;
	}          

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
	      	 LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	   	   	 view = vi.inflate(R.layout.list_item, null);     
        }
        SearchResult item = items.get(position);
        if (item != null) {
	        TextView title = (TextView) view.findViewById(R.id.title);
	        TextView preview = (TextView) view.findViewById(R.id.preview);
	        TextView occur = (TextView) view.findViewById(R.id.occur);
	        // The row is filled only when all three text views exist; otherwise it is returned
	        // unchanged.
	        if ((title != null) && (preview != null) && occur != null) {
	        	title.setText(items.get(position).getStoryTitle());
	        	// Setting the text as SPANNABLE makes getText return a Spannable that can be cast
	        	// and styled in place.
	        	preview.setText(items.get(position).getResultStr(), TextView.BufferType.SPANNABLE);
	        	final Spannable wordToSpan = (Spannable) preview.getText();
	        	// Covers the first occurrence of the query in the snippet, matched with the
	        	// query's exact case, with a yellow background; for the snippet "...big red fox"
	        	// and query "red" the span runs from 7 to 10.
	        	wordToSpan.setSpan(
	        			new BackgroundColorSpan(android.graphics.Color.YELLOW),
	        			preview.getText().toString().indexOf(SearchActivity.query), 
	        			preview.getText().toString().indexOf(SearchActivity.query) + SearchActivity.query.length(), 
	        			Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	        	// Colours the same range black.
	        	wordToSpan.setSpan(
        				new ForegroundColorSpan(android.graphics.Color.BLACK), 
        				preview.getText().toString().indexOf(SearchActivity.query),
        				preview.getText().toString().indexOf(SearchActivity.query) + SearchActivity.query.length(), 
        				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	        	preview.setText(wordToSpan);
	        	occur.setText("Found " + items.get(position).getNumOccurrences() + " occurrence(s)");
	        }
         }
         return view;
	}
}
