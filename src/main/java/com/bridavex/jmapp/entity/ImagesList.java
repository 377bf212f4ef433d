/*
 * Holds a single image URL string as its only field.
 */
package com.bridavex.jmapp.entity;

public class ImagesList {
	
	public String url;

}
