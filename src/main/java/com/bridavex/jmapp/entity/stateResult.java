/*
 * Holds a server response's error code and message, both kept as strings.
 */
package com.bridavex.jmapp.entity;

public class stateResult {
	
	public String error;
	public String message;
	
}
