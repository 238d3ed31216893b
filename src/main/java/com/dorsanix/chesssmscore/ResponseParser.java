/*
 * Turns HTML from a web portal's pages into result objects for login, SMS sending and the next
 * refill time. Each public method calls private extractors that find a span by its id, either by
 * substring searches or by a regex whose first group is returned. A miss gives the "-" sentinel,
 * which the public methods turn into a ParseProblem ServiceException carrying the page HTML. A
 * failed login check throws a LoginProblem instead. All methods are static and share no state.
 */
package com.dorsanix.chesssmscore;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ResponseParser {
	/**
	 * validateLogin runs first and throws, so a failed login is reported as LoginProblem before
	 * any SMS parsing. A "-" welcome message is passed through and not treated as an error.
	 */
	public static ParsedLogInResponse parseLogInPage(String overViewText, String smsPageText) throws ServiceException{
		//parse page, look for smsleft


		
		Boolean iAmLoggedIn = validateLogin(overViewText);
		
		// Expects the count span to hold text like "N (...)". If the id, "</span>" or '(' is
		// missing, the "-" sentinel comes back.
		String remainingSms = parseRemainingSms(smsPageText);
		String welcomeMessage = parseWelcomeMessage(overViewText);
		
		// Reached when the "-" sentinel comes back, e.g. when the SMS page lacks the count span.
		if(remainingSms.equals("-")){
			ServiceException exp = new ServiceException("Kunne ikke finne noe SMS informasjon", ServiceException.Type.ParseProblem);
			exp.setHtmlText(smsPageText);
			throw exp;
		}
		
		return new ParsedLogInResponse(iAmLoggedIn, remainingSms, welcomeMessage);
	}
	
	public static ParsedSendResponse parseSendResponsePage(String text) throws ServiceException{
		// Success requires the status span text to contain "Melding sendt". If the span is
		// missing, the "-" sentinel makes this false, and the check below then throws.
		Boolean sendResult = parseSendResult(text).contains("Melding sendt");
		String sendResultMessage = parseSendResultMessage(text);
		if(sendResultMessage.equals("-")){
			ServiceException exp = new ServiceException("Kunne ikke lese respons.", ServiceException.Type.ParseProblem);
			exp.setHtmlText(text);
			throw exp;
		}
		return new ParsedSendResponse(sendResult, sendResultMessage);
	}
	
	public static ParsedRefillDateResponse parseRefillDateResponsePage(String text) throws ServiceException{
		String strRefillDate = parseRefillDate(text); //format: dd.MM.yyyy HH:mm
		
		if(strRefillDate.equals("-")){
			ServiceException exp = new ServiceException("Kan ikke lese neste p\u00e5fylling.", ServiceException.Type.ParseProblem);
			exp.setHtmlText(text);
			throw exp;
		}
		
		// The fixed offsets assume "dd.MM.yyyy HH:mm". Shorter text throws
		// StringIndexOutOfBoundsException and non-digits throw NumberFormatException; the catch
		// below handles both.
		int year, month, day, hrs, min;
		try{
			year = Integer.parseInt(strRefillDate.substring(6,10));
			month = Integer.parseInt(strRefillDate.substring(3,5));
			day = Integer.parseInt(strRefillDate.substring(0,2));
			hrs = Integer.parseInt(strRefillDate.substring(11,13));
			min = Integer.parseInt(strRefillDate.substring(14,16));
		}
		catch(Exception e)
		{
			ServiceException exp = new ServiceException("Kan ikke lese neste p\u00e5fylling.", ServiceException.Type.ParseProblem);
			exp.setHtmlText(text);
			throw exp;
		}
		
		// The deprecated Date constructor wants the year minus 1900 and a zero-based month, and
		// reads the fields in the JVM's default time zone.
		Date refillDate = new Date(year - 1900, month - 1, day, hrs, min);
		return new ParsedRefillDateResponse(strRefillDate, refillDate);
	}
	
	/**
	 * Either marker string anywhere in the overview page counts as logged in.
	 */
	private static boolean validateLogin(String text) throws ServiceException{
		if(text.contains("WelcomeMessage") ||
				text.contains("dnn_ctr546_UserInformationBar_HyperLinkLoggedInAs"))
			return true;
		ServiceException exp = new ServiceException("Kunne ikke logge inn. Er brukernavn/passord riktig?", ServiceException.Type.LoginProblem);
		exp.setHtmlText(text);
		throw exp;

	}
	
	/**
	 * Recompiles the regex on each call and returns group 1 of the first match only. DOTALL is not
	 * set, so ".+?" never crosses a line break, and span text that spans lines is not matched.
	 */
	private static String findPattern(String text, String pattern) throws ServiceException {
		Pattern p = Pattern.compile(pattern);
        Matcher match = p.matcher(text);
        if(!match.find())
        	return "-";
        
        return match.group(1);
	}
	
	private static String parseRemainingSms(String text) throws ServiceException{
		String temp = text;
		try{
			// A missing id makes indexOf return -1, and substring(-1) throws into the catch below.
			temp = temp.substring(temp.indexOf("dnn_ctr564_SMSMain_LabelFreeSMSCount"));
			// A missing '>' does not throw: -1 + 1 is 0, so the whole remainder is kept.
			temp = temp.substring(temp.indexOf(">") + 1);
			temp = temp.substring(0, temp.indexOf("</span>"));
			// Drops the character before '(', so "12 (x)" gives "12". If '(' is the first
			// character, the end index is -1 and the call throws.
			return temp.substring(0, temp.indexOf("(") - 1) ;
		}
		catch(IndexOutOfBoundsException e)
		{
			return "-";
		}
	}

	private static String parseWelcomeMessage(String text) throws ServiceException{
		String wMessage = findPattern(text, "dnn_ctr534_WelcomeMessage_WelcomeMessage\">(.+?)</span>");
		// Keeps the text before ", velkommen til MinSide" and appends "!". No match, or a match
		// without that suffix, gives the "-" placeholder.
		return !wMessage.contains(", velkommen til MinSide") ? "-" : wMessage.substring(0, wMessage.indexOf(", velkommen til MinSide")) + "!";
	}
	
	private static String parseSendResult(String text) throws ServiceException{
		return findPattern(text, "<span id=\"dnn_ctr564_SMSMain_LabelStatusMessage\"[^>]*>(.+?)</span>");		
	}
	
	private static String parseSendResultMessage(String text) throws ServiceException{
		return findPattern(text, "<span id=\"dnn_ctr564_SMSMain_LabelStatusMessage\"[^>]*>(.+?)</span>");		
	}
	
	private static String parseRefillDate(String text) throws ServiceException{
		return findPattern(text, "<span id=\"dnn_ctr564_SMSMain_LabelNextRefillDate\"[^>]*>(.+?)</span>");		
	}
}
