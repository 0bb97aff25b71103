/*
 * Holds a zip code string behind a plain getter and setter.
 */
package com.ObriLor;

final class INewsSettings
{
	private String _zip;
	
	public String getZipCode() { return _zip; }
	public void setZipCode(String zip) { _zip = zip; }
}
