package io.kam.app.model;

import java.io.Serializable;

public class Banner implements Serializable {

	private static final long serialVersionUID = -2961846765916898467L;
	
	public int position;
	public String url;
	public String webview;
	public String alt_url;
	/**
	 * number of version, so we can track changes
	 */
	public int version;
	/**
	 * url of the banner image
	 */
	public String banner_url;
	/**
	 * is this banner indicating a deep link (not a webview banner)
	 */
	public boolean is_deeplink;
	/**
	 * path of the file on the disk cache
	 */
	public String local_path;
	/**
	 * version of the cached file
	 */
	public int local_version;

	/**
	 * The name depends on version and locale, not on the url. For example, version 4, "US" and
	 * "en" give "watermark_4_US_en".
	 */
	public String generateLocalPath(String localeCountry, String localeLanguage){
		return "watermark_" + version + "_" + localeCountry + "_" + localeLanguage;
	}
}
