/*
 * Declares an SMS service client built on Apache HttpClient. It builds login and send POST
 * requests, performs login, send, re-login-and-send and refill-date lookups, and turns responses
 * into the parsed result types. Each network method takes a DefaultHttpClient and an HttpContext
 * from the caller, so the caller owns both across calls.
 */
package com.dorsanix.chesssmscore.interfaces;

import com.dorsanix.chesssmscore.ParsedLogInResponse;
import com.dorsanix.chesssmscore.ParsedRefillDateResponse;
import com.dorsanix.chesssmscore.ParsedSendResponse;
import com.dorsanix.chesssmscore.ServiceException;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;

public interface IServiceHelper  {

	public HttpPost createLogInAndFetchRequest(String userName, String password);

	public HttpPost createSendSmsRequest(String to, String message);
	
	public ParsedRefillDateResponse getRefillDate(DefaultHttpClient httpClient, HttpContext httpContext) throws IOException, ServiceException;

	public ParsedSendResponse sendSMS(DefaultHttpClient httpClient, HttpContext httpContext, String to, String message) throws IOException, ServiceException;
	
	public ParsedSendResponse reLogInAndSendSMS(DefaultHttpClient httpClient, HttpContext httpContext, String userName, String password, String to, String message) throws IOException, ServiceException;
	
	public ParsedLogInResponse logInAndFetchResponse(DefaultHttpClient httpClient, HttpContext httpContext,String userName, String password) throws IOException, ServiceException;

	public ParsedSendResponse parseSendResponse(HttpResponse response) throws IOException, ServiceException;
	
	/**
	 * Unlike the other parse methods, this takes already-read overview and SMS page text rather
	 * than an HttpResponse.
	 */
	public ParsedLogInResponse parseFetchResponse(String responseText, String sendSmsText) throws IOException, ServiceException;
	public ParsedRefillDateResponse parseRefillDateResponse(HttpResponse response) throws IOException, ServiceException;
}
