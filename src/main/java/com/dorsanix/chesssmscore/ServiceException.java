package com.dorsanix.chesssmscore;

/**
 * A page from the service that could not be read, or a refused login. The message is meant for
 * the user; the page that caused it is kept beside it.
 */
public class ServiceException extends Exception
{
	public enum Type { ParseProblem, LoginProblem }

	public final Type type;
	/**
	 * Null until setHtmlText is called; the constructor never sets it.
	 */
	private String _htmlText;

	public ServiceException(String message, Type type)
	{
		super(message);
		this.type = type;
	}

	public void setHtmlText(String htmlText)
	{
		_htmlText = htmlText;
	}
}
