/*
 * Text fields describing a tag, set through setters; toString returns only the text field.
 */
package com.lorvedex.metrics;

public class Tag {
	
	private String title;
	private String text;
	private String subtitle;
	private Integer count = null;
	private String appName;
	private String packageName;
	private String appVersion;

	public void setTitle( String title ) {
		this.title = title;
	}
	
	public void setText( String text ) {
		this.text = text;
	}
	
	public void setSubtitle( String subtitle ) {
		this.subtitle = subtitle;
	}

	@Override
	public String toString() {
		// Returns text alone, so the result is null until setText runs, and neither title nor
		// subtitle ever appears.
		return text;
	}
	
	public void setAppName( String appName ) {
		this.appName = appName;
	}

	public void setPackageName( String packageName ) {
		this.packageName = packageName;
	}

	public void setAppVersion( String appVersion ) {
		this.appVersion = appVersion;
	}

}
