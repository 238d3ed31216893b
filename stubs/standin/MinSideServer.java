// Stand-in for the operator's MinSide web pages, which can't be reached here. A small web server on
// the loopback address that serves the login page, the start page and the SMS page the way
// ChessSMSServiceHelper posts to them and ResponseParser reads them, for the accounts it is given.
// Point the app at it with the system property minside.url=url().
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MinSideServer {
	private static final String START_PAGE = "/StartPage/tabid/98/Default.aspx";
	private static final String SMS_PAGE = "/SendSMS/SMSMain/tabid/121/Default.aspx";
	private static final Pattern SESSION_COOKIE = Pattern.compile("MinSideSession=([^;\\s]+)");

	private static class Account {
		String password;
		String name;
		int freeSms;
		String nextRefillDate;
	}

	private final HttpServer server;
	private final Map<String, Account> accounts = new HashMap<String, Account>();
	private final Map<String, Account> sessions = new HashMap<String, Account>();
	/** __VIEWSTATE handed out, with the __EVENTVALIDATION that must come back beside it. */
	private final Map<String, String> forms = new HashMap<String, String>();
	private final List<String[]> sent = new ArrayList<String[]>();

	public MinSideServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			synchronized (this) {
				handle(exchange);
			}
		});
	}

	public MinSideServer addAccount(String username, String password, String name, int freeSms, String nextRefillDate) {
		Account account = new Account();
		account.password = password;
		account.name = name;
		account.freeSms = freeSms;
		account.nextRefillDate = nextRefillDate;
		accounts.put(username, account);
		return this;
	}

	public MinSideServer start() {
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public synchronized int freeSms(String username) {
		return accounts.get(username).freeSms;
	}

	/** Number and text of each SMS sent, oldest first. */
	public synchronized List<String[]> sent() {
		return new ArrayList<String[]>(sent);
	}

	/** Ends every session, as the site does after a while. */
	public synchronized void endSessions() {
		sessions.clear();
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		boolean post = "POST".equals(exchange.getRequestMethod());
		Map<String, String> form = post ? readForm(exchange.getRequestBody()) : new HashMap<String, String>();
		Account account = sessions.get(sessionId(exchange));

		if (path.equals("/")) {
			if (post) {
				logIn(exchange, form);
			} else {
				send(exchange, 200, page("<h1>Logg inn</h1>" + formFields()));
			}
		} else if (account == null && (path.equals(START_PAGE) || path.equals(SMS_PAGE))) {
			redirect(exchange, "/");
		} else if (path.equals(START_PAGE)) {
			send(exchange, 200, page("<span id=\"dnn_ctr534_WelcomeMessage_WelcomeMessage\">" + account.name
					+ ", velkommen til MinSide</span>"));
		} else if (path.equals(SMS_PAGE)) {
			String status = post ? "<span id=\"dnn_ctr564_SMSMain_LabelStatusMessage\" class=\"status\">"
					+ sendSms(account, form) + "</span>\n" : "";
			send(exchange, 200, page(status + "<span id=\"dnn_ctr564_SMSMain_LabelFreeSMSCount\">" + account.freeSms
					+ " (gratis SMS igjen)</span>\n<span id=\"dnn_ctr564_SMSMain_LabelNextRefillDate\">"
					+ account.nextRefillDate + "</span>\n" + formFields()));
		} else {
			send(exchange, 404, page("Fant ikke siden."));
		}
	}

	private void logIn(HttpExchange exchange, Map<String, String> form) throws IOException {
		Account account = accounts.get(form.get("dnn$ctr528$Login$textBox_Username"));
		if (!validForm(form) || account == null || !account.password.equals(form.get("dnn$ctr528$Login$textBox_Password"))) {
			send(exchange, 200, page("<h1>Logg inn</h1><p>Feil brukernavn eller passord.</p>" + formFields()));
			return;
		}
		String sessionId = UUID.randomUUID().toString();
		sessions.put(sessionId, account);
		exchange.getResponseHeaders().add("Set-Cookie", "MinSideSession=" + sessionId + "; path=/");
		redirect(exchange, START_PAGE);
	}

	/** Returns the status text of a send; the count goes down by the parts the message takes. */
	private String sendSms(Account account, Map<String, String> form) {
		String number = form.get("dnn$ctr564$SMSMain$TextBoxPhoneNumber");
		String message = form.get("dnn$ctr564$SMSMain$TextBoxMessage");
		if (!validForm(form)) {
			return "Siden er utl\u00f8pt. Pr\u00f8v igjen.";
		}
		if (number == null || number.isEmpty()) {
			return "Du m\u00e5 skrive inn et telefonnummer.";
		}
		int parts = message.length() <= 160 ? 1 : (message.length() + 152) / 153;
		if (account.freeSms < parts) {
			return "Du har ikke nok gratis SMS igjen.";
		}
		account.freeSms -= parts;
		sent.add(new String[] { number, message });
		return "Melding sendt til " + number;
	}

	private boolean validForm(Map<String, String> form) {
		String viewState = form.get("__VIEWSTATE");
		String eventValidation = form.get("__EVENTVALIDATION");
		return eventValidation != null && eventValidation.equals(forms.remove(viewState));
	}

	private String formFields() {
		String viewState = UUID.randomUUID().toString();
		String eventValidation = UUID.randomUUID().toString();
		forms.put(viewState, eventValidation);
		return "<input type=\"hidden\" name=\"__VIEWSTATE\" id=\"__VIEWSTATE\" value=\"" + viewState + "\" />\n"
				+ "<input type=\"hidden\" name=\"__EVENTVALIDATION\" id=\"__EVENTVALIDATION\" value=\"" + eventValidation + "\" />\n";
	}

	private static String page(String body) {
		return "<html><head><title>MinSide</title></head><body>\n" + body + "\n</body></html>";
	}

	private static String sessionId(HttpExchange exchange) {
		for (String cookies : exchange.getRequestHeaders().getOrDefault("Cookie", new ArrayList<String>())) {
			Matcher match = SESSION_COOKIE.matcher(cookies);
			if (match.find()) {
				return match.group(1);
			}
		}
		return null;
	}

	private static Map<String, String> readForm(InputStream body) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : new String(body.readAllBytes(), StandardCharsets.US_ASCII).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return form;
	}

	private void redirect(HttpExchange exchange, String path) throws IOException {
		exchange.getResponseHeaders().add("Location", url() + path);
		send(exchange, 302, page("Flyttet."));
	}

	private static void send(HttpExchange exchange, int status, String html) throws IOException {
		byte[] bytes = html.getBytes(StandardCharsets.ISO_8859_1);
		exchange.getResponseHeaders().add("Content-Type", "text/html; charset=iso-8859-1");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
