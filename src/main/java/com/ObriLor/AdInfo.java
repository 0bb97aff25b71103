package com.ObriLor;

final class AdInfo
{
	/**
	 * Identifier of this advertisement
	 */
	public String Id;
	
	/**
	 * URI to advertisement graphic
	 */
	public String Url;
	
	/**
	 * Both fields start as empty strings, never null.
	 */
	public AdInfo() {
		Id = "";
		Url = "";
	}
}
