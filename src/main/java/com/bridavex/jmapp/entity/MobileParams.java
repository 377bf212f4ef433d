/*
 * Parameters for opening a mobile page, defaulting to type "web", request "open", a complete URL
 * and a shown bar, with bottom, open-URL and share flags off.
 */
package com.bridavex.jmapp.entity;

public class MobileParams {
	
	public String type = "web";
	public String user_name = null;
	public String phone = null;
	/**
	 * Stored as an int, like the "expiry" value LocalApplication reads from preferences.
	 */
	public int expiry;
	public String token = null;
	public String request = "open";
	public String title = null;
	public String json = null;
	public String url = null;

    public boolean complete_url = true;
    public boolean is_open_url = false;
	public boolean is_share = false;

    public boolean is_bottom = false;
	public boolean is_show_bar = true;

}
