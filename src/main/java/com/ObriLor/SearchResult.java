/*
 * Holds one search hit: a snippet, the story's id and title, and how often the query occurs in
 * that story. Equality looks only at the story id, so the search screen's contains check, which
 * probes with an empty snippet and title, adds at most one result per story.
 */
package com.ObriLor;

public class SearchResult {
	private String result_str = null;
    private String story_id = null;
    private String story_title = null;
    private int num_occurrences = 0;
    
    public SearchResult(String result, String id, String title, int num) {
        result_str = result;
        story_id = id;
        story_title = title;
        num_occurrences = num;
    }   
    
    public String getResultStr() {
    	return result_str;
    }
    
    public String getStoryId() {
    	return story_id;
    }
    
    public String getStoryTitle() {
    	return story_title;
    }
    
    public int getNumOccurrences() {
    	return num_occurrences;
    }
    
    public void setResultStr(String result) {
    	result_str = result;
    }
    
    public void setStoryId(String id) {
    	story_id = id;
    }
    
    public void setStoryTitle(String title) {
    	story_title = title;
    }
    
    public void setNumOccurrences(int num) {
    	num_occurrences = num;
    }
    
    //basically if equal story_ids, considered equal
    @Override
    public boolean equals(Object o) {
    	if (this == o) {
    		return true;
    	}
    	if (!(o instanceof SearchResult)) {
    		return false;
    	}   	
        SearchResult sr = (SearchResult)o; 
        // Results with different snippets or titles still count as equal when their story ids
        // match.
        return story_id.equals(sr.story_id);
    }
    
    //compare by story titles
    public int compare(Object sr1, Object sr2) {
    	String str1, str2;
    	// Casts both arguments to SearchResult and orders them by title, ignoring case, so "apple"
    	// sorts before "Banner".
    	str1 = ((SearchResult) sr1).getStoryTitle();
    	str2 = ((SearchResult) sr2).getStoryTitle();
    	return str1.compareToIgnoreCase(str2);
    }
}
