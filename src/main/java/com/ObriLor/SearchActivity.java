package com.ObriLor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.TalteBex.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The search runs on a background thread in run(). The handler then updates the list on the UI
 * thread. The lists it fills belong to the instance, so a screen recreated while an earlier search
 * still runs does not share them with that search.
 */
public class SearchActivity extends Activity implements Runnable {
    private String pub_code, pub_name;
    private TextView num_occurrences, pub_name_tv;
    private ArrayAdapter<String> listAdapter;
    private ListView list;
    private ArrayList<String> listItems = new ArrayList<String>(), results = new ArrayList<String>();
    public static String query;
    private ArrayList<SearchResult> search_results = new ArrayList<SearchResult>();
    //To hold the title and data for each story, as well as number of occurrences of search term for each search_result
    private ArrayList<EStory> story_data = new ArrayList<EStory>();
    //How many times each story contains the query. Stories with 0 are not added or displayed
    private int[] numTimesEachStory; 
    //numTimesEachStory without the story data with 0 counts
    public static int[] numTimesEachStoryNoZeroes; //How many times each story contains the query
    //get story data from this variable in edition
    private ArrayList<EStory> stories = new ArrayList<EStory>();
    //total number of times word/phrase appears in edition
    private int count = 0;
    //Highlight checkbox from the layout, null once its screen is destroyed
    public static CheckBox cb;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_layout);
        cb = (CheckBox) findViewById(R.id.cb_highlight);
        Bundle data = getIntent().getExtras();
        story_data = data.getParcelableArrayList("story_data"); //all of the story data
        query = data.getString("query"); //the query
        pub_code = data.getString("publisher_code"); //pub code
        pub_name = data.getString("publisher_name"); //pub name
        
        num_occurrences = (TextView) findViewById(R.id.tv_num_occurrences);
        pub_name_tv = (TextView) findViewById(R.id.pub_title);
        pub_name_tv.setText("Search Results" + ": " + pub_name);      
        
        search_results = new ArrayList<SearchResult>();
        list = (ListView) findViewById(R.id.list);
        list.setAdapter(null);
        Thread thread =  new Thread(this);
        // The dialog is shown before the thread starts. It is dismissed by the handler when the
        // search finishes, or in onPause.
        pd = ProgressDialog.show(this, "Searching", 
                "Please wait...");
        //run in background
        thread.start();    	        
    }   
    
    @Override
    protected void onPause() { 
    	super.onPause(); 
    	pd.dismiss();
    }
    
    /**
     * The static checkbox would otherwise keep this screen's views after it is gone.
     */
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	if (cb == findViewById(R.id.cb_highlight)) {
    		cb = null;
    	}
    }
        
    /**
     * Per-story count of case-insensitive literal matches. Pattern.quote makes regex symbols in
     * the query match literally. Matches do not overlap, so "aa" in "aaaa" counts 2. This reads
     * stories, so it must run after getOccurrences has filled it.
     */
    private int countTimes() {
        int single_count = 0, total_count = 0;
        numTimesEachStory = new int[stories.size()];
        Pattern p = Pattern.compile(Pattern.quote(query), Pattern.CASE_INSENSITIVE);
        for (int i = 0; i < stories.size(); i++) {
        	Matcher m = p.matcher(stories.get(i).getBody().toString());
            while(m.find()) { //find each occurrence for each story
                single_count++;
                total_count++;
            }
            //store number of occurrences for this story
            numTimesEachStory[i] = single_count;
            single_count = 0;
        }
        return total_count;
    }
    
    /**
     * Rebuilds stories from every section of the current edition. It adds one SearchResult per
     * story, holding a snippet around the match and the story's total match count.
     */
    public ArrayList<String> getOccurrences(String query) {
    	long startTime = System.currentTimeMillis();
    	Log.d("SEARCH: TIME START", "Time: " + System.currentTimeMillis());
        stories = new ArrayList<EStory>();
        StringBuilder sb = new StringBuilder("");
        ArrayList<String> occurrences = new ArrayList<String>();        
        int qlength = query.length();
        int index = -1;
        int tempIndex;
        String temp_lc_query = query.toLowerCase();
        
        //for each section
        for(ESection sect : INewsApp.getEEdition().getSections()) {
        	//for each story
            stories.addAll(sect.getStoryList());
        }
        
        Log.d("SEARCH: NUMBER OF STORIES", Integer.toString(stories.size()));
        
        //for each story
        for (int i = 0; i < stories.size(); i++) {
        	Log.d("SEARCH: STORY TITLE", stories.get(i).getTitle() + ", " + i);
        	// Lowercasing both the body and the query makes this first lookup case-insensitive.
        	index = stories.get(i).getBody().toLowerCase().indexOf(temp_lc_query);            
        	        	            
            while(index >= 0) {
                /*********************************************************************************/
                //get string: "...end of preview bit"; query "here the target terms"; string "story everything else"
                if (stories.get(i).getBody().substring(0,index).length() >= 20) {
                    // The body has at least 20 characters before the match here, so index-15 is at
                    // least 5. The scan then moves left to a space so the snippet does not start
                    // mid-word. E.g. a match at 30 starts the scan at 15.
                    tempIndex = index-15;
                    //start index with ellipses;
                    sb.append("...");
                    //continue moving to the left until a space is encountered
                    while (stories.get(i).getBody().charAt(tempIndex) != ' ') {
                        if (tempIndex == 0)
                            break;
                        tempIndex--;
                    }
                    sb.append(stories.get(i).getBody().substring(tempIndex+1, index));
                    //append query to string
                    sb.append(query);
                }
                else {
                    // With fewer than 20 characters before the match, the whole prefix is kept and
                    // no ellipsis is added.
                    sb.append(stories.get(i).getBody().substring(0, index));
                    sb.append(query);
                }
                /*********************************************************************************/
                if (stories.get(i).getBody().substring(index).length() >= 20) {
                    // Right context reaches about 15 characters past the match end, capped at the
                    // last index, then runs on to a space. E.g. index 30 and length 5 start at 49.
                    // Math.max keeps the substring end from falling before its start.
                    tempIndex = Math.min(index+qlength-1+15, stories.get(i).getBody().length()-1);
                    //continue moving to the right until a space or the end of the body is encountered
                    while (tempIndex < stories.get(i).getBody().length()-1
                            && stories.get(i).getBody().charAt(tempIndex) != ' ')
                        tempIndex++;
                    sb.append(stories.get(i).getBody().substring(index+qlength, Math.max(tempIndex, index+qlength)));
                    sb.append("...");
                }
                else {
                    // A short tail is kept whole and no ellipsis is added.
                    sb.append(stories.get(i).getBody().substring(index+qlength));              
                }
                /*********************************************************************************/
                //bogus way of removing "newlines"
                String snippet = sb.toString();
                snippet = snippet.replace("\\\\n\\\\n", "");
                // contains relies on SearchResult.equals, which compares only story ids. So only
                // each story's first occurrence becomes a result, and later snippets are
                // discarded.
                if (search_results.contains(new SearchResult("",stories.get(i).getId(),"",0)) == false) {
                    int count = 0;
                    Html.fromHtml(stories.get(i).getBody().toString()).toString().toLowerCase().indexOf(temp_lc_query);

                	Pattern p = Pattern.compile(Pattern.quote(query), Pattern.CASE_INSENSITIVE);
                	// Uses the same case-insensitive literal pattern as countTimes, so both give
                	// the same per-story count.
                	Matcher m = p.matcher(stories.get(i).getBody().toString());
                    while(m.find()) { //find each occurrence for each story
                    		count++;
                    }
                    
                    //search this query for every story and add results
                    search_results.add(new SearchResult(snippet, stories.get(i).getId(), stories.get(i).getTitle(), count));
                }
                index = stories.get(i).getBody().indexOf(temp_lc_query, index+1);
                // The builder is reset so each occurrence's snippet starts empty.
                sb = new StringBuilder("");
            }
        }
        long elapsed = System.currentTimeMillis()-startTime;
        Log.d("SEARCH: TIME END", "Time: " + System.currentTimeMillis());
        Log.d("SEARCH: TIME TO", "Time: " + elapsed);
        return occurrences;
    }
    
    private ProgressDialog pd;
    /**
     * Created on the UI thread, so handleMessage runs there and may touch the dialog and the list.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
           pd.dismiss();
           numTimesEachStoryNoZeroes = removeValue(numTimesEachStory);
           addItemsToAdapter();
        }
    };

    /**
     * Order matters: getOccurrences fills stories, which countTimes reads. The message is sent
     * last so the handler sees both results.
     */
    @Override
    public void run() {
       results = getOccurrences(query); 
       count = countTimes(); //number of times word appears in entire edition
       handler.sendEmptyMessage(0);
    }
    
    /**
     * Moves the non-zero values to the front of arr, overwriting it in place, then copies that
     * prefix. E.g. [0,3,0,1] returns [3,1] and leaves arr as [3,1,0,1]. Empty input gives an empty
     * array.
     */
    private int[] removeValue(int[] arr) {
        int readCursor, writeCursor = 0;
        for (readCursor = 0; readCursor < arr.length; readCursor++) {
            if (arr[readCursor] != 0) {
                arr[writeCursor] = arr[readCursor];
                writeCursor++;
            }
        }
        int newArr[] = new int[writeCursor];
        System.arraycopy(arr, 0, newArr, 0, writeCursor);
        return newArr;
    }
    
    private void addItemsToAdapter() {
    	// The singular "story" is used only for exactly one matching story. Zero matches uses
    	// "stories".
    	if(numTimesEachStoryNoZeroes.length == 1) { 
        	num_occurrences.setText("Found " + count + " occurrence(s) of " + "\"" + query + "\"" + " in " + 
        		numTimesEachStoryNoZeroes.length + " story." );
        } else {
            num_occurrences.setText("Found " + count + " occurrence(s) of " + "\"" + query + "\"" + " in " + 
        		numTimesEachStoryNoZeroes.length + " stories." );
        }
    	
    	// Results are sorted by title, ignoring case, before binding. A null title would throw.
    	Collections.sort(search_results, new Comparator<Object>() {
    	    @Override
    	    public int compare(Object o1, Object o2) {
    	    	String title1 = ((SearchResult) o1).getStoryTitle();
    	    	String title2 = ((SearchResult) o2).getStoryTitle();    	    	
    	        return title1.compareToIgnoreCase(title2);
    	    }
    	    
    	});
    	
    	
    	list.setAdapter(new SearchResultAdapter(this, R.layout.list_item, search_results));
    	list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
    		@Override
    		public void onItemClick(final AdapterView<?> adapter, final View v, final int pos, final long id) {
    			SearchResult s = (SearchResult) adapter.getItemAtPosition(pos);
    			Intent intent = new Intent(INewsApp.getContext(),
						StoryActivity.class);
				intent.putExtra("storyId", s.getStoryId());
				intent.putExtra("code", pub_code);
				intent.putExtra("from_search", true);
				INewsApp.getContext().startActivity(intent);    	
    		}
			  
		});
    }
}
