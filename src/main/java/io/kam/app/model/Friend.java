/*
 * Persists a friend's names and remote id, and builds a Facebook Graph picture URL from that id.
 */
package io.kam.app.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.io.Serializable;

@Table(name = "Friend")
public class Friend extends Model implements Serializable {

	private static final long serialVersionUID = -4249644628948903537L;
	
	@Column(name = "username") public String username;
	@Column(name = "first_name") public String first_name;
	@Column(name = "last_name") public String last_name;
	@Column(name = "full_name") public String full_name;
	@Column(name = "remote_id") public String id;
	
	public Friend(){
		super();
	}
	
	public String thumbnail(){
		return("https://graph.facebook.com/"+id+"/picture");
	}
	
	public String name(){
		// Prefers full_name, returns an empty string when both parts are null, otherwise joins
		// first and last name with a space.
		if(this.full_name != null) return this.full_name;
		if(this.first_name == null && this.last_name == null) return ""; 
		return this.first_name + " " + this.last_name;
	}
}
