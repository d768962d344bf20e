package com.ralvanix.samabank;

/**
 * Home implements both callbacks identically: each writes the stored day/month/year into the
 * date field and shows the reset icon.
 */
public interface DialogHomeClickListener {
	
	public void onSelectClick();
	
	public void onRandomClick();

}
