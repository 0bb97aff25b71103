/*
 * A plain publisher record; the four-argument constructor sets name, prefix, id and code and
 * leaves AnalyticsId null.
 */
package com.ObriLor;

final class PublisherInfo {
	public String Name;
	public String Prefix;
	public String Id;
	public String Code;
	public String AnalyticsId;
	
	public PublisherInfo() {
		
	}
	
	public PublisherInfo(String id, String pfx, String name, String code) {
		Name = name;
		Prefix = pfx;
		Id = id;
		Code = code;
	}
	
}
