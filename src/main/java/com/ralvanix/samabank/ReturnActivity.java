/*
 * Reuses the whole resolve screen and its task; only the request-for value differs.
 */
package com.ralvanix.samabank;

/**
 * Returns a ticket: the resolve screen, without coordinates, through the return call.
 */
public class ReturnActivity extends ResolveActivity {

	@Override
	protected String requestFor() {
		return "sama-return";
	}
}
