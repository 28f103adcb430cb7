/*
 * Holds a contest from the server with its start and close times as strings; isValid parses them
 * to decide whether the contest is running now.
 */
package io.kam.app.model;

import android.annotation.SuppressLint;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Contest implements Serializable {

	private static final long serialVersionUID = 952346465569537315L;

	public String id;
	public String starts_at;
	public String closes_at;
	public String banner;
	public String name;
	public String rules;
	public String rules_url;
	
	@Override
	public String toString(){
		return this.id + " " + this.name + " " + this.banner;
	}
	
	/**
	 * Checks the starts_at and closes_at stamps and returns, if the contest is currently active
	 * 
	 * @return false on error in parsing, true when active,
	 */
	@SuppressLint("SimpleDateFormat")
	public boolean isValid(){
		boolean valid = false;
		if (this.starts_at != null && this.closes_at != null) {
			// Timestamps are parsed as date, time and a time zone; a string in another layout
			// fails to parse and the contest counts as invalid.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZ");
			try {
				Date dstarts = format.parse(this.starts_at);
				Date dends = format.parse(this.closes_at);
				Date now = new Date();
				// Active on the half-open range from start to close: at exactly closes_at it is
				// already invalid.
				if (now.compareTo(dstarts) >= 0 && now.compareTo(dends) < 0) {
					valid = true;
				}
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return valid;
	}
}
