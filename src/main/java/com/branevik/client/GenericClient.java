package com.branevik.client;

/** The base of every client. */
public class GenericClient {
	/** Month names indexed 1 to 12, as the "MM" date format gives them. */
	public static String[] months = { "", "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };
}
