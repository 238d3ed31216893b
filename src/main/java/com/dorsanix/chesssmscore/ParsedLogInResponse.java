/*
 * Immutable, Serializable result of reading the login pages: a logged-in flag, the remaining SMS
 * count kept as text, a welcome message and a shared "-" constant.
 */
package com.dorsanix.chesssmscore;

import java.io.Serializable;

public class ParsedLogInResponse implements Serializable
{
	public static final String NOT_AVAILABLE = "-";
	public final Boolean iAmLoggedIn;
	public final String remainingSms;
	public final String welcomeMessage;
	
	public ParsedLogInResponse(Boolean iAmLoggedIn, String remainingSms, String welcomeMessage)
	{
		this.iAmLoggedIn = iAmLoggedIn;
		this.remainingSms = remainingSms;
		this.welcomeMessage = welcomeMessage;
	}
}
