/*
 * Drives a web portal's login and send-SMS forms over HTTP the way a browser would, then hands the
 * returned HTML to ResponseParser. Each form post needs two hidden values that the server embeds
 * in its pages. parseDynamicVariables scrapes them from the most recently fetched page into
 * _eventValidation and _viewState, and the request builders copy them into the next post, so a
 * page GET has to come before each post. Cookies live in the caller's DefaultHttpClient, and every
 * request goes through sendRequestAndHandleRedirect, which follows Location headers itself. Login,
 * send and re-login-and-send are synchronized, so those calls on one instance do not interleave
 * between a page fetch and its post.
 */
package com.dorsanix.chesssmscore;

import android.util.Log;

import com.dorsanix.chesssmscore.interfaces.IServiceHelper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class ChessSMSServiceHelper implements IServiceHelper
{
	/**
	 * Hidden __EVENTVALIDATION value from the last page given to parseDynamicVariables, or "" when
	 * it was not found; each form post sends it both as __EVENTVALIDATION and as __eo_sc.
	 */
	private String _eventValidation;
	/**
	 * Hidden __VIEWSTATE value, scraped the same way and sent back as __VIEWSTATE in each form
	 * post.
	 */
	private String _viewState;
	/**
	 * The site's address, from the system property minside.url; the real site unless it is set.
	 */
	private final String _baseUrl = System.getProperty("minside.url", "https://minside.chess.no");
		
	/**
	 * Runs five requests in order on the caller's client and returns what the parser reads from
	 * the start page and the send page. The login post's own body is discarded, so success is
	 * judged only from those later pages.
	 */
	@Override
	public synchronized ParsedLogInResponse logInAndFetchResponse(DefaultHttpClient httpClient, HttpContext httpContext, String username, String password) throws IOException, ServiceException
	{
		// 1. Get login page
		HttpGet get = new HttpGet(_baseUrl + "/");
		// Redirects are followed inside smartSendGet, so htmlText is the HTML of the final page.
		HttpResponse getResponse = smartSendGet(httpClient, get);
		String htmlText = convertResponseToTextAndConsume(getResponse);
		// Must run before createLogInAndFetchRequest, which copies the freshly scraped fields into
		// the login form.
		parseDynamicVariables(htmlText);
		
		// 2. Post logIn
		HttpPost post = createLogInAndFetchRequest(username, password);
		HttpResponse postResponse = smartSendPost(httpClient, post);
		
		// 3. Get the start page once after logging in
		postResponse.getEntity().consumeContent();
		HttpGet redirectGet = new HttpGet(_baseUrl + "/StartPage/tabid/98/Default.aspx");
		smartSendGet(httpClient, redirectGet);
		
		// 4. Get startUrl
		HttpGet startPageGet = new HttpGet(_baseUrl + "/StartPage/tabid/98/Default.aspx");
		HttpResponse startPageGetResponse = smartSendGet(httpClient, startPageGet);
		String overViewText = convertResponseToTextAndConsume(startPageGetResponse);

		// 5. Get sendSMS page
		HttpGet smsPageGet = new HttpGet(_baseUrl + "/SendSMS/SMSMain/tabid/121/Default.aspx");
		HttpResponse smsPageGetResponse = smartSendGet(httpClient, smsPageGet);
		String smsPageText = convertResponseToTextAndConsume(smsPageGetResponse);
		
		// parseFetchResponse overwrites the hidden fields with those of the start page, not the
		// send page that was fetched last.
		return parseFetchResponse(overViewText, smsPageText);
	}

	/**
	 * Re-fetches the send page so the post carries hidden values from that page, then posts the
	 * message. It sends under whatever session cookies the client already holds, such as those set
	 * by logInAndFetchResponse in reLogInAndSendSMS.
	 */
	@Override
	public synchronized ParsedSendResponse sendSMS(DefaultHttpClient httpClient, HttpContext httpContext, String phoneNumber, String message) throws IOException, ServiceException
	{
		HttpGet getSendSMSPage = new HttpGet(_baseUrl + "/SendSMS/SMSMain/tabid/121/Default.aspx");
		HttpResponse smsPageResponse = smartSendGet(httpClient, getSendSMSPage);
		String htmlText = convertResponseToTextAndConsume(smsPageResponse);
		// Without this, the post would carry whatever values were scraped last, for example the
		// start page's after a login.
		parseDynamicVariables(htmlText);

		HttpPost sendPost = createSendSmsRequest(phoneNumber, message);
		HttpResponse response = smartSendPost(httpClient, sendPost);
		return parseSendResponse(response);
	}

	/**
	 * Logs in, then sends only when the login reports success and a positive remaining count;
	 * otherwise it returns null without sending. Example: remainingSms "0" gives null, while "12"
	 * sends.
	 */
	@Override
	public synchronized ParsedSendResponse reLogInAndSendSMS(DefaultHttpClient httpClient, HttpContext httpContext, String username, String password, String phoneNumber, String text) throws IOException, ServiceException
	{
		ParsedSendResponse sendSmsResponse = null;
		ParsedLogInResponse logInResponse = logInAndFetchResponse(httpClient, httpContext, username, password);
		
		// The && short-circuits, so the count is parsed only after a successful login. A count
		// that is not a decimal integer, such as "-", makes parseInt throw NumberFormatException,
		// and a null iAmLoggedIn throws NullPointerException on unboxing.
		if(logInResponse.iAmLoggedIn && Integer.parseInt(logInResponse.remainingSms) > 0)
		{
			sendSmsResponse = sendSMS(httpClient, httpContext, phoneNumber, text);
		}
		
		return sendSmsResponse;
	}
	
	/**
	 * Besides parsing, it refreshes the hidden fields from the overview HTML as a side effect,
	 * which changes what the next built post contains.
	 */
	@Override
	public ParsedLogInResponse parseFetchResponse(String htmlOverView, String htmlSendSms)  throws IOException, ServiceException
	{
		parseDynamicVariables(htmlOverView);
		return ResponseParser.parseLogInPage(htmlOverView, htmlSendSms);
	}
	
	@Override
	public ParsedSendResponse parseSendResponse(HttpResponse response) throws IOException, ServiceException
	{
		String htmlText = convertResponseToTextAndConsume(response);
		return ResponseParser.parseSendResponsePage(htmlText);
	}
	
	@Override
	public ParsedRefillDateResponse parseRefillDateResponse(HttpResponse response) throws IOException, ServiceException
	{
		String htmlText = convertResponseToTextAndConsume(response);
		return ResponseParser.parseRefillDateResponsePage(htmlText);
	}
	
	/**
	 * EntityUtils.toString uses the charset named in the response's Content-Type and falls back to
	 * ISO-8859-1 only when none is given. The consume call afterwards releases the entity so the
	 * connection can be reused.
	 */
	private String convertResponseToTextAndConsume(HttpResponse response) throws IOException, ServiceException
	{
		String htmlText = EntityUtils.toString(response.getEntity(), "ISO-8859-1");
		response.getEntity().consumeContent();
		return htmlText;
	}

	/**
	 * Builds the login form post with browser-like headers but does not send it. It reads
	 * _eventValidation and _viewState, so call it only after parseDynamicVariables has run on the
	 * login page.
	 */
	@Override
	public HttpPost createLogInAndFetchRequest(String username, String password)
	{
		try
		{
			HttpPost post = new HttpPost(_baseUrl + "/");
			post.setHeader("Host", "minside.chess.no");
			post.setHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:23.0) Gecko/20100101 Firefox/23.0");
			post.setHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
			post.setHeader("Accept-Language", "en-US,en;q=0.5");
			post.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			post.setHeader("delta", "true");
			post.setHeader("Cache-Control", "no-cache");
			post.setHeader("Referer", _baseUrl + "/");
			post.setHeader("Connection", "keep-alive");
			post.setHeader("Pragma", "no-cache");
	
			// The list order is the field order in the encoded body. Apart from the credentials
			// and the two scraped values, every field is a fixed value sent with each login.
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("eo_cb_id", "dnn_ctr528_Login_CallbackPanelLogin"));
			params.add(new BasicNameValuePair("eo_cb_trigger", "dnn$ctr528$Login$btnLogin"));
			params.add(new BasicNameValuePair("eo_cb_param", ""));
			params.add(new BasicNameValuePair("StylesheetManager_TSSM", ""));
			params.add(new BasicNameValuePair("ScriptManager_TSM", ";;System.Web.Extensions, Version=4.0.0.0, Culture=neutral, PublicKeyToken=31bf3856ad364e35:en:89093640-ae6b-44c3-b8ea-010c934f8924:ea597d4b:b25378d2"));
			params.add(new BasicNameValuePair("__eo_obj_states", ""));
			// __eo_sc and __EVENTVALIDATION below both carry the same scraped value.
			params.add(new BasicNameValuePair("__eo_sc", _eventValidation));
			params.add(new BasicNameValuePair("__EVENTTARGET", "dnn$ctr528$Login$btnLogin"));
			params.add(new BasicNameValuePair("__EVENTARGUMENT", ""));
			params.add(new BasicNameValuePair("__VIEWSTATE", _viewState));
			params.add(new BasicNameValuePair("eo_version", "11.0.20.2"));
			params.add(new BasicNameValuePair("eo_style_keys", "/wFk"));
			params.add(new BasicNameValuePair("dnn$ctr528$Login$textBox_Username", username));
			params.add(new BasicNameValuePair("dnn$ctr528$Login$textBox_Password", password));
			params.add(new BasicNameValuePair("dnn$ctr528$Login$textBox_Phonenumber", ""));
			params.add(new BasicNameValuePair("dnn$ctr528$Login$PasswordDelivery", "rbSMS"));
			params.add(new BasicNameValuePair("dnn$ctr530$SparkleContent$HiddenPlacementId", "MinSide Login Banner"));
			params.add(new BasicNameValuePair("dnn$ctr523$SparkleContent$HiddenPlacementId", "Login Page - Right #2"));
			params.add(new BasicNameValuePair("dnn$ctr524$SparkleContent$HiddenPlacementId", "Login Page - Right #3"));
			params.add(new BasicNameValuePair("dnn$ctr525$SparkleContent$HiddenPlacementId", "Login Page - Right #4"));
			params.add(new BasicNameValuePair("dnn$ctr526$SparkleContent$HiddenPlacementId", "Login Page - Right #5"));
			params.add(new BasicNameValuePair("ScrollTop", ""));
			params.add(new BasicNameValuePair("__dnnVariable", "{\"__scdoff\":\"1\"}"));
			params.add(new BasicNameValuePair("__EVENTVALIDATION", _eventValidation));
	
			// The body is URL-encoded as UTF-8, matching the charset declared in the Content-Type
			// header above.
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
			post.setEntity(entity);
			
			return post;
		}
		catch (UnsupportedEncodingException e)
		{
			// Every Java runtime must support UTF-8, so this wrap into an unchecked exception is
			// not expected to run.
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Builds the send-message form post for the send page. Like the login builder it embeds the
	 * scraped fields, which is why sendSMS fetches that page first.
	 */
	@Override
	public HttpPost createSendSmsRequest(String phoneNumber, String message)
	{
		try
		{
			HttpPost sendPost = new HttpPost(_baseUrl + "/SendSMS/SMSMain/tabid/121/Default.aspx");
			sendPost.setHeader("Host", "minside.chess.no");
			sendPost.setHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:23.0) Gecko/20100101 Firefox/23.0");
			sendPost.setHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
			sendPost.setHeader("Accept-Language", "en-US,en;q=0.5");
			sendPost.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			sendPost.setHeader("delta", "true");
			sendPost.setHeader("Cache-Control", "no-cache");
			sendPost.setHeader("Referer", _baseUrl + "/SendSMS/SMSMain/tabid/121/Default.aspx");
			sendPost.setHeader("Connection", "keep-alive");
			sendPost.setHeader("Pragma", "no-cache");

			// Most entries mirror other controls on the page with fixed or empty values. Only the
			// phone number, the message, the two counters and the scraped fields change from call
			// to call.
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("eo_cb_id", "dnn_ctr564_SMSMain_CallbackPanelSMS"));
			params.add(new BasicNameValuePair("eo_cb_trigger", "dnn$ctr564$SMSMain$ButtonSendSMS"));
			params.add(new BasicNameValuePair("eo_cb_param", ""));
			params.add(new BasicNameValuePair("StylesheetManager_TSSM", ""));
			params.add(new BasicNameValuePair("ScriptManager_TSM", ";;System.Web.Extensions, Version=4.0.0.0, Culture=neutral, PublicKeyToken=31bf3856ad364e35:en:89093640-ae6b-44c3-b8ea-010c934f8924:ea597d4b:b25378d2"));
			params.add(new BasicNameValuePair("__eo_obj_states", ""));
			params.add(new BasicNameValuePair("__eo_sc", _eventValidation));
			params.add(new BasicNameValuePair("dnn_ctr564_SMSMain_DialogPhoneBookNames_AddToPhonebookNamesDialog_ctl00_CallbackPanelSMSPhonebook_trigger", ""));
			params.add(new BasicNameValuePair("dnn_ctr564_SMSMain_DialogPhoneBookNames_AddToPhonebookNamesDialog_ctl00_CallbackPanelSMSPhonebook_param", ""));
			params.add(new BasicNameValuePair("__EVENTTARGET", "dnn$ctr564$SMSMain$ButtonSendSMS"));
			params.add(new BasicNameValuePair("__EVENTARGUMENT", ""));
			params.add(new BasicNameValuePair("dnn_ctr535_InvoiceOverview_ChangeInvoiceTypeDialog_ctl00_CallbackPanelChangeInvoiceType_trigger", ""));
			params.add(new BasicNameValuePair("dnn_ctr535_InvoiceOverview_ChangeInvoiceTypeDialog_ctl00_CallbackPanelChangeInvoiceType_param", ""));
			params.add(new BasicNameValuePair("__LASTFOCUS", ""));
			params.add(new BasicNameValuePair("dnn_ctr546_UserInformationBar_SendSMS_MiniSMSCallbackPanel_trigger", ""));
			params.add(new BasicNameValuePair("dnn_ctr546_UserInformationBar_SendSMS_MiniSMSCallbackPanel_param", ""));
			params.add(new BasicNameValuePair("__VIEWSTATE", _viewState));
			params.add(new BasicNameValuePair("_eo_js_modules", ""));
			params.add(new BasicNameValuePair("dnn$ctr564$SMSMain$DialogPhoneBookNames$AddToPhonebookNamesDialog$ctl00$TextBoxName1", ""));
			params.add(new BasicNameValuePair("dnn$ctr564$SMSMain$DialogPhoneBookNames$AddToPhonebookNamesDialog$ctl00$TextBoxName2", ""));
			params.add(new BasicNameValuePair("dnn$ctr564$SMSMain$DialogPhoneBookNames$AddToPhonebookNamesDialog$ctl00$TextBoxName3", ""));
			params.add(new BasicNameValuePair("dnn$ctr564$SMSMain$DialogPhoneBookNames$AddToPhonebookNamesDialog$ctl00$TextBoxName4", ""));
			params.add(new BasicNameValuePair("dnn$ctr564$SMSMain$DialogPhoneBookNames$AddToPhonebookNamesDialog$ctl00$TextBoxName5", ""));
			params.add(new BasicNameValuePair("dnn$ctr564$SMSMain$DialogPhoneBookNames$AddToPhonebookNamesDialog$ctl00$TextBoxName6", ""));
			params.add(new BasicNameValuePair("dnn$ctr564$SMSMain$DialogPhoneBookNames$AddToPhonebookNamesDialog$ctl00$TextBoxName7", ""));
			params.add(new BasicNameValuePair("dnn$ctr564$SMSMain$DialogPhoneBookNames$AddToPhonebookNamesDialog$ctl00$TextBoxName8", ""));
			params.add(new BasicNameValuePair("dnn$ctr564$SMSMain$DialogPhoneBookNames$AddToPhonebookNamesDialog$ctl00$TextBoxName9", ""));
			params.add(new BasicNameValuePair("dnn$ctr564$SMSMain$DialogPhoneBookNames$AddToPhonebookNamesDialog$ctl00$TextBoxName10", ""));
			params.add(new BasicNameValuePair("eo_version", "11.0.20.2"));
			params.add(new BasicNameValuePair("eo_style_keys", "/wFk"));
			params.add(new BasicNameValuePair("_eo_js_modules", ""));
			params.add(new BasicNameValuePair("dnn$ctr564$SMSMain$DropDownListPhonebook", "Velg..."));
			params.add(new BasicNameValuePair("dnn$ctr564$SMSMain$DropDownListGroup", "Velg..."));
			params.add(new BasicNameValuePair("dnn$ctr564$SMSMain$TextBoxPhoneNumber", phoneNumber));
			// Characters left out of 160, computed from the Java string length: a 20-char message
			// gives "(140)", and a 170-char one gives "(-10)".
			params.add(new BasicNameValuePair("dnn$ctr564$SMSMain$InputCharsLeft", "(" + (160 - message.length()) + ")"));
			params.add(new BasicNameValuePair("dnn$ctr564$SMSMain$TextBoxMessage", message));
			params.add(new BasicNameValuePair("dnn$ctr541$SparkleContent$HiddenPlacementId", "F4"));
			params.add(new BasicNameValuePair("dnn$ctr546$UserInformationBar$SendSMS$DropDownListPhonebook", "Velg fra telefonboken"));
			params.add(new BasicNameValuePair("dnn$ctr546$UserInformationBar$SendSMS$TextBoxPhoneNumber", ""));
			params.add(new BasicNameValuePair("dnn$ctr546$UserInformationBar$SendSMS$TextBoxMessage", ""));
			// A second counter in used/450 form: the same 20-char message gives "(20/450)".
			params.add(new BasicNameValuePair("dnn$ctr546$UserInformationBar$SendSMS$InputCharsLeft", "(" + message.length() + "/450)"));
			params.add(new BasicNameValuePair("ScrollTop", "228"));
			params.add(new BasicNameValuePair("__dnnVariable", "{\"__scdoff\":\"1\"}"));
			params.add(new BasicNameValuePair("__VIEWSTATEENCRYPTED", ""));
			params.add(new BasicNameValuePair("__EVENTVALIDATION", _eventValidation));

			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
			sendPost.setEntity(entity);
			
			return sendPost;
		}
		catch (UnsupportedEncodingException e)
		{
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Fetches the send page with browser-like headers and parses the refill date from it. Unlike
	 * the other page fetches, it leaves the hidden fields untouched and is not synchronized.
	 */
	@Override
	public ParsedRefillDateResponse getRefillDate(DefaultHttpClient httpClient, HttpContext httpContext) throws IOException, ServiceException
	{
		HttpGet get = new HttpGet(_baseUrl + "/SendSMS/SMSMain/tabid/121/Default.aspx");
		get.setHeader("Host", "minside.chess.no");
		get.setHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:23.0) Gecko/20100101 Firefox/23.0");
		get.setHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
		get.setHeader("Accept-Language", "en-US,en;q=0.5");
		get.setHeader("Referer", _baseUrl + "/StartPage/tabid/98/Default.aspx");
		get.setHeader("Connection", "keep-alive");
		
		HttpResponse response = smartSendGet(httpClient, get);
		return parseRefillDateResponse(response);
	}
	
	/**
	 * Debug helper that logs a label, then either each cookie name in the client's store or "None"
	 * when the store is empty.
	 */
	@SuppressWarnings("unused")
	private void readCookies(DefaultHttpClient httpClient, String where)
	{
		Log.i("SMS_HELPER", where);
		List<Cookie> cookies = httpClient.getCookieStore().getCookies();
		
		if (cookies.isEmpty())
		{
			Log.i("SMS_HELPER", "None");
		}
		else
		{
			// Only cookie names are logged; values hold session data
			for (int i = 0; i < cookies.size(); i++)
				Log.i("SMS_HELPER", cookies.get(i).getName());
		}
	}

	/**
	 * Both send wrappers pass exactly one non-null request to sendRequestAndHandleRedirect.
	 */
	private HttpResponse smartSendGet(DefaultHttpClient httpClient, HttpGet get) throws IOException
	{
		return sendRequestAndHandleRedirect(httpClient, get, null);
	}
	
	private HttpResponse smartSendPost(DefaultHttpClient httpClient, HttpPost post) throws IOException
	{
		return sendRequestAndHandleRedirect(httpClient, null, post);
	}
	
	/**
	 * Executes the request. For any status other than 200, it releases the body and follows the
	 * Location header with a new GET, recursing until it gets a 200 or a non-200 with no Location.
	 * A redirected POST is therefore repeated as a GET, not re-posted. Example: a post answered by
	 * 302 with Location "/StartPage/tabid/98/Default.aspx" becomes a GET of that path on the same
	 * host.
	 */
	private HttpResponse sendRequestAndHandleRedirect(DefaultHttpClient httpClient, HttpGet get, HttpPost post) throws IOException
	{
    	// Picks the GET when one is given, otherwise the POST.
    	HttpUriRequest request = get == null ? post : get;
    	HttpResponse response = httpClient.execute(request);
    	if ( response.getStatusLine().getStatusCode() != HttpStatus.SC_OK )
    	{
    		String newUrl = null;
    		// Get new URL, if we were redirected
    		Header[] tempHeaders = response.getHeaders("Location");
    		// The body is released before the redirect so the client's connection is free for the
    		// follow-up request.
    		response.getEntity().consumeContent();
    		if ( tempHeaders != null && tempHeaders.length != 0 )
    		{	
    			// When several Location headers are present, the last one wins. A relative one is
    			// resolved against the request's URL.
    			newUrl = tempHeaders[ tempHeaders.length - 1 ].getValue();
				HttpGet newGet = new HttpGet(request.getURI().resolve(newUrl));
				response = sendRequestAndHandleRedirect(httpClient, newGet, null);
    		} 		
    	}
    	
		return response;
	}

	/**
	 * Scrapes the two hidden input values with regexes that need exactly the attribute order,
	 * quoting and " />" ending shown. Each field becomes "" when its pattern is not found, never
	 * null. The reluctant group stops at the first closing quote followed by " />", so value="abc"
	 * /> yields abc.
	 */
	private void parseDynamicVariables(String htmlText)
	{
		Pattern p = Pattern.compile("<input type=\"hidden\" name=\"__EVENTVALIDATION\" id=\"__EVENTVALIDATION\" value=\"(.+?)\" />");
		Matcher match = p.matcher(htmlText);
		_eventValidation = match.find() ? match.group(1) : "";
		
		match = Pattern.compile("<input type=\"hidden\" name=\"__VIEWSTATE\" id=\"__VIEWSTATE\" value=\"(.+?)\" />").matcher(htmlText);
		_viewState = match.find() ? match.group(1) : "";
	}
}
