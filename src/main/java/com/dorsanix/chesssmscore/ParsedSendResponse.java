/*
 * Immutable result of one send attempt: a Boolean outcome and a message, plus a shared "-"
 * constant named NOT_AVAILABLE.
 */
package com.dorsanix.chesssmscore;

public class ParsedSendResponse
{
	public static final String NOT_AVAILABLE = "-";
	public final Boolean sendResult;
	public final String sendResultMessage;

	public ParsedSendResponse(Boolean sendResult, String sendResultMessage)
	{
		this.sendResult = sendResult;
		this.sendResultMessage = sendResultMessage;
	}
}
