/*
 * Plain data holder for one order: id, title, price, state, plan type and out date as strings,
 * plus an ownership flag.
 */
package com.bridavex.jmapp.entity;

public class OrderItem {
	
	public String id;
	public String title;
	public String price;
    public String state;
    public String plan_type;
	public boolean is_owner;
	public String date_out;
	
}
