package com.bridavex.jmapp.entity;

public class TagsItem {

    /**
     * word : 5天
     * action : tag_time
     * value : 5
     */

    public String word;
    public String action;
    /**
     * Kept as a string, for example "5" for the tag_time action.
     */
    public String value;
    
}
