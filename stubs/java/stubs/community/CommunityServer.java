/*
 * STAND-IN: a small working replacement of the mobile community disruption service (the JSON
 * service at AppConfig.MobileCommunity_Disruptions_BaseUrl). It listens on 127.0.0.1 and keeps
 * users, reports and ratings in memory. Each call is a POST of a JSON object to
 * {base}/{command}/, with the commands named after the app's messages: registerUserId,
 * createUserName, createReport, showReports, createRating, getRatings, getReportDetails,
 * getUpdatedLiability. Errors answer {"Code":n,"Error":text}: 1 bad request, 2 unknown report,
 * 3 malformed user id, 14 unknown user id.
 * Run: mvn -q -o exec:java -Dexec.mainClass=stubs.community.CommunityServer [-Dexec.args=PORT]
 */
package stubs.community;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.codehaus.jackson.map.ObjectMapper;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommunityServer {

	private static final class StoredReport {
		int id;
		String content;
		String creatorId;
		List<Object> references;
		final List<StoredRating> ratings = new ArrayList<StoredRating>();
	}

	private static final class StoredRating {
		int id;
		double value;
		String note;
		String creatorId;
	}

	private final HttpServer server;
	private final ObjectMapper mapper = new ObjectMapper();
	/** registered user id -> user name (null until set) */
	private final Map<String, String> users = new HashMap<String, String>();
	private final Map<Integer, StoredReport> reports = new LinkedHashMap<Integer, StoredReport>();
	private int nextReportId = 1;
	private int nextRatingId = 1;

	public CommunityServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public String getBaseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, Object> answer;
		try {
			String[] path = exchange.getRequestURI().getPath().split("/");
			String command = path.length > 0 ? path[path.length - 1] : "";
			@SuppressWarnings("unchecked")
			Map<String, Object> request = mapper.readValue(exchange.getRequestBody(), Map.class);
			answer = answer(command, request);
		} catch (Exception e) {
			answer = error(1, "Bad request: " + e.getMessage());
		}
		byte[] body = mapper.writeValueAsBytes(answer);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private synchronized Map<String, Object> answer(String command, Map<String, Object> request) {
		String userId = (String) request.get("UserId");
		if (command.equals("registerUserId")) {
			if (!isWellFormed(userId)) {
				return error(3, "Malformed user id");
			}
			if (!users.containsKey(userId)) {
				users.put(userId, null);
			}
			return new LinkedHashMap<String, Object>();
		}
		if (!users.containsKey(userId)) {
			return error(14, "Unknown user id");
		}
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		if (command.equals("createUserName")) {
			users.put(userId, (String) request.get("UserName"));
		} else if (command.equals("createReport")) {
			StoredReport report = new StoredReport();
			report.id = nextReportId++;
			report.content = (String) request.get("Content");
			report.creatorId = userId;
			@SuppressWarnings("unchecked")
			List<Object> references = (List<Object>) request.get("References");
			report.references = references != null ? references : new ArrayList<Object>();
			reports.put(report.id, report);
			answer.put("ReportId", report.id);
		} else if (command.equals("showReports")) {
			List<Object> list = new ArrayList<Object>();
			for (StoredReport report : reports.values()) {
				Map<String, Object> r = new LinkedHashMap<String, Object>();
				r.put("Id", report.id);
				r.put("Content", report.content);
				r.put("Liability", liability(report));
				r.put("Creator", userId.equals(report.creatorId));
				r.put("References", report.references);
				list.add(r);
			}
			answer.put("Reports", list);
		} else {
			StoredReport report = reports.get(((Number) request.get("ReportId")).intValue());
			if (report == null) {
				return error(2, "Unknown report");
			}
			if (command.equals("createRating")) {
				StoredRating rating = new StoredRating();
				rating.id = nextRatingId++;
				rating.value = ((Number) request.get("Value")).doubleValue();
				rating.note = (String) request.get("Note");
				rating.creatorId = userId;
				report.ratings.add(rating);
			} else if (command.equals("getRatings")) {
				List<Object> list = new ArrayList<Object>();
				for (StoredRating rating : report.ratings) {
					Map<String, Object> r = new LinkedHashMap<String, Object>();
					r.put("Id", rating.id);
					r.put("Value", rating.value);
					r.put("Note", rating.note);
					r.put("Creator", userId.equals(rating.creatorId));
					r.put("CreatorName", users.get(rating.creatorId));
					list.add(r);
				}
				answer.put("Ratings", list);
			} else if (command.equals("getReportDetails")) {
				answer.put("Content", report.content);
				answer.put("References", report.references);
				answer.put("Creator", userId.equals(report.creatorId));
				answer.put("CreatorName", users.get(report.creatorId));
				answer.put("Liability", liability(report));
			} else if (command.equals("getUpdatedLiability")) {
				answer.put("Liability", liability(report));
			} else {
				return error(1, "Unknown command " + command);
			}
		}
		return answer;
	}

	/**
	 * The creator vouches for a report with 1; every rating (0..1) counts the same.
	 */
	private static double liability(StoredReport report) {
		double sum = 1;
		for (StoredRating rating : report.ratings) {
			sum += rating.value;
		}
		return sum / (1 + report.ratings.size());
	}

	/**
	 * Six groups of four hex digits, each followed by its check digit (the group's value mod 16).
	 */
	private static boolean isWellFormed(String userId) {
		if (userId == null || !userId.matches("[0-9a-f]{30}")) {
			return false;
		}
		for (int i = 0; i < 30; i += 5) {
			int group = Integer.parseInt(userId.substring(i, i + 4), 16);
			if (Character.digit(userId.charAt(i + 4), 16) != group % 16) {
				return false;
			}
		}
		return true;
	}

	private static Map<String, Object> error(int code, String text) {
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		answer.put("Code", code);
		answer.put("Error", text);
		return answer;
	}

	public static void main(String[] args) throws IOException {
		CommunityServer server = new CommunityServer(args.length > 0 ? Integer.parseInt(args[0]) : 8093);
		server.start();
		System.out.println("Community disruption service stand-in at " + server.getBaseUrl());
	}
}
