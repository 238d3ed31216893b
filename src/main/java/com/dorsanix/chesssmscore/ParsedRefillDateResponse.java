/*
 * Immutable holder that pairs a refill date as shown in text with its parsed Date.
 */
package com.dorsanix.chesssmscore;

import java.util.Date;

public class ParsedRefillDateResponse
{
	public final String strRefillDate;
	public final Date refillDate;

	public ParsedRefillDateResponse(String strRefillDate, Date refillDate)
	{
		this.strRefillDate = strRefillDate;
		this.refillDate = refillDate;
	}
	
}
