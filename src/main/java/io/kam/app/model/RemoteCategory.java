package io.kam.app.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Remote description of a category of the home screen: a name and its channels.
 */
public class RemoteCategory implements Serializable {

	private static final long serialVersionUID = -3106297337478264530L;
	public String name;
	public ArrayList<RemoteChannel> channels;
}
