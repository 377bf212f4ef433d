/*
 * Data holder for one image entry: picture URL, title, an action with its value; open-URL and
 * share flags start false.
 */
package com.bridavex.jmapp.entity;

public class ImageItem {

    public int id;
    public String title;
    public String image_url;
    public String action;
    public String value;

    public boolean is_open_url = false;
    public boolean is_share = false;
    
}
