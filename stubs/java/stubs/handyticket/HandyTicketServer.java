/*
 * Stand-in for the HandyTicketDE ticket server (a billing service), which cannot be had. It
 * replaces the server behind AppConfig.HandyTicketDEBaseURL for the app's HandyTicketDE backend
 * (com.ixvatro.efa.ticketing.HandyTicketDE) and is plain: it answers each process in the format
 * the app's handlers parse, and answers every purchase unpaid (an error), so no ticket is ever
 * bought and the ticket store stays empty. Stops for the place search come from
 * stubs/handyticket/stops.txt.
 *
 * Start: mvn -q -o exec:java -Dexec.mainClass=stubs.handyticket.HandyTicketServer [-Dexec.args=PORT]
 */
package stubs.handyticket;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class HandyTicketServer {
	private final HttpServer server;
	private final List<String[]> stops = new ArrayList<String[]>();
	/** uid handed out on activation, by phone number */
	private final Map<String, String> uids = new ConcurrentHashMap<String, String>();

	public HandyTicketServer(int port) throws IOException {
		for (String line : Files.readAllLines(Paths.get("stubs/handyticket/stops.txt"), StandardCharsets.UTF_8)) {
			if (!line.startsWith("#") && line.contains(";")) {
				stops.add(line.split(";"));
			}
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	private void handle(HttpExchange exchange) throws IOException {
		String answer;
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(exchange.getRequestBody().readAllBytes()));
			Element process = (Element) doc.getElementsByTagName("process").item(0);
			answer = answer(process.getAttribute("act"), text(process, "alias"), text(process, "scode"),
					(Element) process.getElementsByTagName("data").item(0));
		} catch (Exception e) {
			answer = error(400, "Bad request");
		}
		byte[] body = ("<?xml version=\"1.0\" encoding=\"ISO-8859-2\"?><mserviceResponse><processes><process>" + answer
				+ "</process></processes></mserviceResponse>").getBytes("ISO-8859-2");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream os = exchange.getResponseBody();
		os.write(body);
		os.close();
	}

	protected String answer(String act, String alias, String pin, Element data) {
		switch (act) {
		case "generic.FreischaltenProzess":
			if (alias.isEmpty() || pin.isEmpty()) {
				return error(401, "Mobile number or PIN missing");
			}
			uids.putIfAbsent(alias, "U" + (1000 + uids.size()));
			return "<uid>" + uids.get(alias) + "</uid>";
		case "generic.GetKontostandProzess":
			if (!uids.containsValue(alias)) {
				return error(401, "Unknown user");
			}
			return "<kontostand>0,00 EUR</kontostand>";
		case "generic.SyncTicketStoreProzess":
			if (!uids.containsValue(alias)) {
				return error(401, "Unknown user");
			}
			// nothing was ever paid, so the store holds no berechtigung
			return "<systemDate>" + new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT).format(new Date()) + "</systemDate>";
		case "generic.AuskunftProzess":
			return findStops(text(data, "ortVon"), text(data, "hstVon"));
		case "generic.PreisstufenAuskunftProzess":
			return routes(text(data, "ortVon"), text(data, "ortNach"));
		case "generic.PreisAuskunftProzess":
			return price(data);
		case "generic.TicketKaufProzess":
			return error(402, "Payment not received: the ticket was not bought");
		default:
			return error(400, "Unknown process " + act);
		}
	}

	private String findStops(String place, String stop) {
		StringBuilder sb = new StringBuilder();
		for (String[] s : stops) {
			if (s[0].toLowerCase(Locale.ROOT).startsWith(place.toLowerCase(Locale.ROOT))
					&& s[1].toLowerCase(Locale.ROOT).startsWith(stop.toLowerCase(Locale.ROOT))) {
				sb.append("<treffer><ort>").append(s[0]).append("</ort><hst>").append(s[1])
						.append("</hst><universalTyp>").append(s[2]).append("</universalTyp></treffer>");
			}
		}
		return sb.toString();
	}

	/** one route through each other place of the stop list */
	private String routes(String from, String to) {
		if (from.isEmpty() || to.isEmpty()) {
			return error(400, "Origin and destination needed");
		}
		StringBuilder sb = new StringBuilder();
		List<String> seen = new ArrayList<String>();
		for (String[] s : stops) {
			if (!seen.contains(s[0]) && !from.startsWith(s[0]) && !to.startsWith(s[0])) {
				seen.add(s[0]);
				sb.append("<route><titel>").append(from).append(" - ").append(s[0]).append(" - ").append(to)
						.append("</titel><via>").append(s[0]).append("</via></route>");
			}
		}
		return sb.toString();
	}

	/** fare from the price level (area), the ticket title and the traveller, all 1-based */
	private String price(Element fbe) {
		int area = number(text(fbe, "area"));
		int title = number(text(fbe, "time"));
		Element u = (Element) fbe.getElementsByTagName("u").item(0);
		int user = u == null ? 0 : number(u.getAttribute("t"));
		if (area < 1 || title < 1 || user < 1) {
			return error(400, "Unknown price level, ticket or traveller");
		}
		// For example, price level 2, ticket 1 and traveller 2 give 150 + 130 = 280 cents, which
		// is halved to 140 and sent as 1,40.
		int cents = 150 + 130 * (area - 1) + 400 * (title - 1);
		if (user > 1) {
			cents = cents / 2;
		}
		String fare = String.format(Locale.GERMANY, "%.2f", cents / 100.0);
		return "<preis>" + fare + "</preis><waehrung>EUR</waehrung><details>Price level " + area
				+ "</details><beschreibung>Valid in price level " + area + "</beschreibung>";
	}

	private static int number(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	protected static String text(Element parent, String tag) {
		NodeList l = parent == null ? null : parent.getElementsByTagName(tag);
		return l == null || l.getLength() == 0 ? "" : l.item(0).getTextContent();
	}

	private static String error(int code, String text) {
		return "<fehler><nr>" + code + "</nr><text>" + text + "</text></fehler>";
	}

	public static void main(String[] args) throws IOException {
		HandyTicketServer s = new HandyTicketServer(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
		s.start();
		System.out.println("HandyTicketDE stand-in listening on http://127.0.0.1:" + s.getPort() + "/");
	}
}
