package com.dorsanix.chesssmscore;

import com.dorsanix.chesssmscore.interfaces.IServiceHelper;

import java.io.IOException;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * One logged-in session with the web self-service: the client and context live as long as this
 * object, so the session cookies carry over from the login to the later calls.
 */
public class ChessSMSService
{
	/**
	 * Shared by every call: the client's cookie store holds the login session that sendSMS and
	 * getRefillDate depend on.
	 */
	private final DefaultHttpClient _httpClient = new DefaultHttpClient();
	private final HttpContext _httpContext = new BasicHttpContext();
	private final IServiceHelper _helper = new ChessSMSServiceHelper();
	private final String _username;
	private final String _password;

	public ChessSMSService(String username, String password)
	{
		_username = username;
		_password = password;
	}

	/**
	 * Must come first; without a session getRefillDate throws a ParseProblem.
	 */
	public ParsedLogInResponse logInAndFetchResponse() throws IOException, ServiceException
	{
		return _helper.logInAndFetchResponse(_httpClient, _httpContext, _username, _password);
	}

	public ParsedSendResponse sendSMS(String phoneNumber, String message) throws IOException, ServiceException
	{
		return _helper.sendSMS(_httpClient, _httpContext, phoneNumber, message);
	}

	/**
	 * For a session the site has ended: sendSMS then throws a ParseProblem, and this logs in again
	 * before sending.
	 */
	public ParsedSendResponse reLogInAndSendSMS(String phoneNumber, String message) throws IOException, ServiceException
	{
		return _helper.reLogInAndSendSMS(_httpClient, _httpContext, _username, _password, phoneNumber, message);
	}

	public ParsedRefillDateResponse getRefillDate() throws IOException, ServiceException
	{
		return _helper.getRefillDate(_httpClient, _httpContext);
	}
}
