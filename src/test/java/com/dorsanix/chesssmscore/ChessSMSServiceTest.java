/*
 * Calls ChessSMSService and ResponseParser directly, without Android, against the local server
 * with one account holding 10 free SMS. startMinSide sets minside.url before each test because the
 * server's port changes every run. The service tests cover login, the part count taken off by a
 * send, a lost session and a new login, the refill date, a refused number and a wrong password.
 * The parser tests feed handmade pages to check which ones count as unreadable.
 */
package com.dorsanix.chesssmscore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.MinSideServer;

public class ChessSMSServiceTest {
	private MinSideServer minSide;

	@Before
	public void startMinSide() throws Exception {
		minSide = new MinSideServer().addAccount("ola", "hemmelig", "Ola Nordmann", 10, "05.03.2030 14:30").start();
		System.setProperty("minside.url", minSide.url());
	}

	@After
	public void stopMinSide() {
		minSide.stop();
	}

	/**
	 * sendSMS and getRefillDate rely on the session cookies the service's client kept from this
	 * login.
	 */
	private ChessSMSService loggedIn() throws Exception {
		ChessSMSService service = new ChessSMSService("ola", "hemmelig");
		service.logInAndFetchResponse();
		return service;
	}

	@Test
	public void logInReadsFreeSmsAndWelcome() throws Exception {
		ParsedLogInResponse response = new ChessSMSService("ola", "hemmelig").logInAndFetchResponse();
		assertTrue(response.iAmLoggedIn);
		assertEquals("10", response.remainingSms);
		assertEquals("Ola Nordmann!", response.welcomeMessage);
	}

	@Test
	public void sendTakesTheMessagePartsOffTheCount() throws Exception {
		// 200 characters is more than 160, so the server counts (200 + 152) / 153 = 2 parts and 10
		// - 2 = 8 are left.
		ParsedSendResponse response = loggedIn().sendSMS("12345678", new String(new char[200]).replace('\0', 'a'));
		assertTrue(response.sendResult);
		assertEquals("Melding sendt til 12345678", response.sendResultMessage);
		assertEquals(8, minSide.freeSms("ola"));
	}

	@Test
	public void expiredSessionFailsToSendAndReLogInSends() throws Exception {
		ChessSMSService service = loggedIn();
		// Once the session is gone the server redirects to the login page, so sendSMS finds no
		// expected content and throws ParseProblem. reLogInAndSendSMS logs in first and is charged
		// once, leaving 9.
		minSide.endSessions();
		try {
			service.sendSMS("12345678", "Hei");
			fail();
		} catch (ServiceException e) {
			assertEquals(ServiceException.Type.ParseProblem, e.type);
		}
		assertTrue(service.reLogInAndSendSMS("12345678", "Hei").sendResult);
		assertEquals(9, minSide.freeSms("ola"));
	}

	@Test
	public void refillDateIsReadFromTheSmsPage() throws Exception {
		ParsedRefillDateResponse response = loggedIn().getRefillDate();
		assertEquals("05.03.2030 14:30", response.strRefillDate);
		// Date's deprecated constructor counts the year from 1900 and the month from 0, so 130 and
		// 2 give the same day as the string, in local time.
		assertEquals(new Date(130, 2, 5, 14, 30), response.refillDate);
	}

	@Test
	public void refusedSendIsNotASuccess() throws Exception {
		// With an empty number the server sends a refusal status instead of charging, so
		// sendResult is false and the count stays 10.
		ParsedSendResponse response = loggedIn().sendSMS("", "Hei");
		assertFalse(response.sendResult);
		assertEquals("Du m\u00e5 skrive inn et telefonnummer.", response.sendResultMessage);
		assertEquals(10, minSide.freeSms("ola"));
	}

	@Test
	public void wrongPasswordIsALoginProblem() throws Exception {
		try {
			new ChessSMSService("ola", "feil").logInAndFetchResponse();
			fail();
		} catch (ServiceException e) {
			assertEquals(ServiceException.Type.LoginProblem, e.type);
			assertEquals("Kunne ikke logge inn. Er brukernavn/passord riktig?", e.getMessage());
		}
	}

	@Test
	public void pagesWithoutTheExpectedSpansAreParseProblems() throws Exception {
		// A page with only a refill-date span holding no time, and an empty page, are both
		// expected to be rejected as ParseProblem.
		String[] pages = { "<span id=\"dnn_ctr564_SMSMain_LabelNextRefillDate\">5.3.2030</span>", "<html></html>" };
		for (String page : pages) {
			try {
				ResponseParser.parseRefillDateResponsePage(page);
				fail(page);
			} catch (ServiceException e) {
				assertEquals(ServiceException.Type.ParseProblem, e.type);
			}
		}
		try {
			ResponseParser.parseSendResponsePage("<html></html>");
			fail();
		} catch (ServiceException e) {
			assertEquals("Kunne ikke lese respons.", e.getMessage());
		}
		// Without a login the server redirects to its login page, which has no refill-date span.
		try {
			new ChessSMSService("ola", "hemmelig").getRefillDate();
			fail();
		} catch (ServiceException e) {
			assertEquals(ServiceException.Type.ParseProblem, e.type);
		}
		// Neither an empty page nor a count span without its trailing text is enough for
		// parseLogInPage to find the SMS information.
		String[] smsPages = { "<html></html>", "<span id=\"dnn_ctr564_SMSMain_LabelFreeSMSCount\">10</span>" };
		for (String smsPage : smsPages) {
			try {
				ResponseParser.parseLogInPage("WelcomeMessage", smsPage);
				fail(smsPage);
			} catch (ServiceException e) {
				assertEquals("Kunne ikke finne noe SMS informasjon", e.getMessage());
			}
		}
	}

	@Test
	public void welcomeWithoutTheGreetingFallsBackToThePlaceholder() throws Exception {
		// The count is expected to be read from before the bracketed text. A welcome span without
		// the text the server puts after the name gives the "-" placeholder.
		ParsedLogInResponse response = ResponseParser.parseLogInPage("<span id=\"dnn_ctr534_WelcomeMessage_WelcomeMessage\">Hei Ola</span>",
				"<span id=\"dnn_ctr564_SMSMain_LabelFreeSMSCount\">10 (gratis SMS igjen)</span>");
		assertEquals("10", response.remainingSms);
		assertEquals("-", response.welcomeMessage);
	}
}
