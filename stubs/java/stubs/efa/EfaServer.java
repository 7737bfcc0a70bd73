/*
 * STAND-IN for the EFA journey-planner server that the app's trips tab, map and guidance talk to
 * (AppConfig EfaConfigs "Efa1" BaseUrl). No such server can be had here, so this is a small
 * working replacement on 127.0.0.1: it reads a network file (default stubs/efa/network.txt:
 * stops with coordinates, points of interest, lines with timetables, notes, fares) and computes
 * every answer from it, in the XML the app's parsers read (ISO-8859-1, no whitespace between tags).
 *
 * Endpoints (the last path segment; any base path):
 *   XML_STOPFINDER_REQUEST  name_sf + type_sf=any: stops and points whose name matches the text;
 *                           name_sf=x:y:MAP:[Point] + type_sf=coord: the nearest stops (with
 *                           ":Point", one point at the coordinate named after the nearest stop).
 *                           A coordinate in "WGS84..." (longitude:latitude) is first turned into
 *                           map coordinates by the network file's projection record.
 *                           <sf><p><n/><ty/><id/><stateless/><pc/><c>x,y</c><qal/></p></sf>
 *   XML_TRIP_REQUEST2       name_origin/name_destination (+ type_*): a stop id, a stop or point
 *                           name, or a coordinate "x:y:MAP[:...]"; itdDate/itdTime (else now),
 *                           itdTripDateTimeDepArr=arr, calcNumberOfTrips, exclMOT_<n>=1 (no
 *                           lines of that means of transport; XML_DM_REQUEST too). Trips are
 *                           found by a connection scan over the timetables, with walks to and
 *                           from coordinates. <pas/><ts><tp><ls><l>..</l></ls><tcs/><zs/></tp></ts>
 *   XML_DM_REQUEST          name_dm (+ type_dm), itdDate/itdTime, itdDateTimeDepArr=arr, limit:
 *                           the next departures (or arrivals) at the stop, or at every stop within
 *                           500 m of a coordinate. <dps><dp>..</dp></dps>
 *   XML_COORD_REQUEST       coord=x:y:MAP:, max, type_N (STOP, POI_POINT) with radius_N: the
 *                           objects in reach, nearest first, in the stop finder's vocabulary:
 *                           <ci><p><n/><ty>stop|poi</ty><id/><pc/><c/><ds>metres</ds>
 *                           [<mot/>, the stop's first line's means of transport]
 *                           [<attrs><attr><n>POI_DRAW_CLASS</n><v/></attr></attrs>]</p></ci>
 *   XML_ADDINFO_REQUEST     every note of the network file, with the lines it concerns.
 * Stop type strings: "stop" and "poi"; a coordinate point is "coord".
 *
 * Run: mvn -q -o exec:java -Dexec.mainClass=stubs.efa.EfaServer [-Dexec.args="PORT [NETWORK_FILE]"]
 * Tests: EfaServer.start(0, path) and stop().
 */
package stubs.efa;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class EfaServer {

	static final double WALK_METRES_PER_MINUTE = 80;
	static final int MAX_WALK_METRES = 1000;
	static final int NEARBY_METRES = 500;
	static final int TRANSFER_MINUTES = 1;

	static final class Point {
		String id, name, place, drawClass;
		double x, y;
		int zone;
		boolean isStop;
		final List<Line> lines = new ArrayList<>();

		String type() { return isStop ? "stop" : "poi"; }
		double distanceTo(double px, double py) { return Math.hypot(x - px, y - py); }
	}

	static final class Line {
		String number, name;
		int mot, delay;
		final List<Point> stops = new ArrayList<>();
		int[] runMinutes;
		int first, last, headway;
		final List<String[]> notes = new ArrayList<>();
	}

	/** One hop of one vehicle run between two consecutive stops; times in minutes from the day's 00:00. */
	static final class Hop {
		Line line;
		int run, dep, arr;
		List<Point> route;
		int from, to; // indexes into route
	}

	/** A trip end: one place, a stop or a coordinate, with the stops reached from it on foot. */
	static final class End {
		String name, id;
		double x, y;
		Point stop; // null for a coordinate
		final Map<Point, Integer> walks = new LinkedHashMap<>();
	}

	private final List<Point> points = new ArrayList<>();
	private final Map<String, Line> lines = new LinkedHashMap<>();
	private final Map<Integer, String[]> fares = new HashMap<>();
	/** WGS84 latitude and longitude of the map point (x0, y0): lat0, lon0, x0, y0. */
	private double[] projection = {0, 0, 0, 0};
	private HttpServer server;

	public EfaServer(String networkFile) throws IOException {
		Map<String, Point> byId = new HashMap<>();
		for (String raw : Files.readAllLines(Paths.get(networkFile), StandardCharsets.UTF_8)) {
			String line = raw.trim();
			if (line.isEmpty() || line.startsWith("#")) continue;
			String[] f = line.split(";");
			switch (f[0]) {
			case "stop":
			case "poi":
				Point p = new Point();
				p.isStop = f[0].equals("stop");
				p.id = f[1];
				p.name = f[2];
				p.place = f[3];
				p.x = Double.parseDouble(f[4]);
				p.y = Double.parseDouble(f[5]);
				if (p.isStop) p.zone = Integer.parseInt(f[6]); else p.drawClass = f[6];
				points.add(p);
				byId.put(p.id, p);
				break;
			case "line":
				Line l = new Line();
				l.number = f[1];
				l.mot = Integer.parseInt(f[2]);
				l.name = f[3];
				for (String id : f[4].split(",")) {
					Point stop = byId.get(id);
					l.stops.add(stop);
					stop.lines.add(l);
				}
				String[] runs = f[5].split(",");
				l.runMinutes = new int[runs.length];
				for (int i = 0; i < runs.length; i++) l.runMinutes[i] = Integer.parseInt(runs[i]);
				l.first = minutes(f[6]);
				l.last = minutes(f[7]);
				l.headway = Integer.parseInt(f[8]);
				l.delay = Integer.parseInt(f[9]);
				lines.put(l.number, l);
				break;
			case "note":
				lines.get(f[1]).notes.add(new String[] {f[2], f[3], f[4]});
				break;
			case "projection":
				for (int i = 0; i < 4; i++) projection[i] = Double.parseDouble(f[i + 1]);
				break;
			case "fare":
				fares.put(Integer.parseInt(f[1]), new String[] {f[2], f[3]});
				break;
			default:
				throw new IOException("Unknown record: " + line);
			}
		}
	}

	public static EfaServer start(int port, String networkFile) throws IOException {
		EfaServer efa = new EfaServer(networkFile);
		efa.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		efa.server.createContext("/", efa::handle);
		efa.server.start();
		return efa;
	}

	public int getPort() { return server.getAddress().getPort(); }

	/** The base URL to give AppConfig's EFA configuration. */
	public String getBaseUrl() { return "http://127.0.0.1:" + getPort() + "/efa"; }

	public void stop() { server.stop(0); }

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
		EfaServer efa = start(port, args.length > 1 ? args[1] : "stubs/efa/network.txt");
		System.out.println("EFA stand-in listening on " + efa.getBaseUrl());
	}

	// ---------------------------------------------------------------- HTTP

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String endpoint = path.substring(path.lastIndexOf('/') + 1);
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		String body;
		try {
			switch (endpoint) {
			case "XML_STOPFINDER_REQUEST": body = stopFinder(q); break;
			case "XML_TRIP_REQUEST2": body = trips(q); break;
			case "XML_DM_REQUEST": body = departures(q); break;
			case "XML_COORD_REQUEST": body = coord(q); break;
			case "XML_ADDINFO_REQUEST": body = addInfo(); break;
			default: body = null;
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			body = null;
		}
		byte[] bytes = body == null ? new byte[0]
				: ("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><efa>" + body + "</efa>")
						.getBytes(StandardCharsets.ISO_8859_1);
		ex.getResponseHeaders().set("Content-Type", "text/xml; charset=ISO-8859-1");
		ex.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw == null) return q;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq <= 0) continue;
			try {
				// The app encodes its text with the configured URL encoding; the names of this
				// network are ASCII, which every such encoding writes alike.
				q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "ISO-8859-1"));
			} catch (IOException | IllegalArgumentException e) {
				q.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
		}
		return q;
	}

	// ---------------------------------------------------------------- stop finder

	private String stopFinder(Map<String, String> q) {
		String name = q.getOrDefault("name_sf", "");
		int max = intParam(q, "anyMaxSizeHitList", Integer.MAX_VALUE);
		StringBuilder sb = new StringBuilder("<sf>");
		if ("coord".equals(q.get("type_sf"))) {
			String[] c = name.split(":", -1);
			double[] xy = toMap(Double.parseDouble(c[0]), Double.parseDouble(c[1]), c[2]);
			double x = xy[0], y = xy[1];
			List<Point> near = nearest(x, y, true);
			if (c.length > 3 && c[3].equals("Point")) {
				Point nearestStop = near.get(0);
				appendPoint(sb, "p", nearestStop.name, "coord", null, nearestStop.place, x, y,
						"<qal>1000</qal>");
			} else {
				for (int i = 0; i < near.size() && i < Math.min(max, 10); i++) {
					Point p = near.get(i);
					appendPoint(sb, "p", p.name, p.type(), p.id, p.place, p.x, p.y, "<qal>1000</qal>");
				}
			}
		} else {
			List<Object[]> found = new ArrayList<>();
			for (Point p : points) {
				int quality = matchQuality(p, name);
				if (quality > 0) found.add(new Object[] {quality, p});
			}
			found.sort(Comparator.comparing((Object[] o) -> -(Integer) o[0])
					.thenComparing(o -> ((Point) o[1]).name));
			for (int i = 0; i < found.size() && i < max; i++) {
				Point p = (Point) found.get(i)[1];
				appendPoint(sb, "p", p.name, p.type(), p.id, p.place, p.x, p.y,
						"<qal>" + found.get(i)[0] + "</qal>");
			}
		}
		return sb.append("</sf>").toString();
	}

	/** 1000 for the same name, 950 for a name starting with the text, 900 for a word starting with it, 0 for none. */
	static int matchQuality(Point p, String text) {
		String t = text.trim().toLowerCase(Locale.ROOT);
		if (t.isEmpty()) return 0;
		String n = p.name.toLowerCase(Locale.ROOT);
		String full = (p.place + " " + p.name).toLowerCase(Locale.ROOT);
		if (n.equals(t) || full.equals(t)) return 1000;
		if (n.startsWith(t) || full.startsWith(t)) return 950;
		for (String word : t.split("[ ,]+")) {
			if (!(" " + full).contains(" " + word)) return 0;
		}
		return 900;
	}

	private void appendPoint(StringBuilder sb, String tag, String name, String type, String id, String place,
			double x, double y, String extra) {
		sb.append('<').append(tag).append("><n>").append(esc(name)).append("</n><ty>").append(type).append("</ty>");
		if (id != null) sb.append("<id>").append(id).append("</id><stateless>").append(id).append("</stateless>");
		sb.append("<pc>").append(esc(place)).append("</pc><c>").append(coord(x, y)).append("</c>")
				.append(extra).append("</").append(tag).append('>');
	}

	private List<Point> nearest(double x, double y, boolean stopsOnly) {
		List<Point> list = new ArrayList<>();
		for (Point p : points) if (p.isStop || !stopsOnly) list.add(p);
		list.sort(Comparator.comparingDouble(p -> p.distanceTo(x, y)));
		return list;
	}

	// ---------------------------------------------------------------- trips

	private String trips(Map<String, String> q) {
		End origin = end(q, "origin");
		End destination = end(q, "destination");
		LocalDateTime when = time(q, "itdDate", "itdTime");
		boolean arrival = "arr".equals(q.get("itdTripDateTimeDepArr"));
		int count = intParam(q, "calcNumberOfTrips", 4);
		LocalDate day = when.toLocalDate();
		int t = when.getHour() * 60 + when.getMinute();
		// Runs of the day before reach into this day only up to 00:00 + a few minutes, and a
		// search late in the evening continues on the next day: yesterday..tomorrow are scanned.
		List<Hop> hops = hops(-1440, 2 * 1440, q);
		List<List<Hop>> found = new ArrayList<>();
		if (origin != null && destination != null) {
			List<Integer> candidates = new ArrayList<>();
			for (Hop h : hops) {
				Integer walk = origin.walks.get(h.route.get(h.from));
				if (walk != null) candidates.add(h.dep - walk);
			}
			Collections.sort(candidates);
			if (arrival) Collections.reverse(candidates);
			int lastArrival = arrival ? Integer.MAX_VALUE : Integer.MIN_VALUE;
			for (int c : candidates) {
				if (arrival ? c > t : c < t) continue;
				List<Hop> journey = earliestArrival(hops, origin, destination, c);
				if (journey == null) continue;
				int arr = journeyArrival(journey, destination);
				if (arrival) {
					if (arr > t || arr >= lastArrival) continue;
					found.add(0, journey);
					lastArrival = arr;
					if (found.size() == count) break;
				} else {
					// Arrival times never fall with a later start: the same arrival from a later
					// start replaces the earlier journey, a later arrival settles it.
					if (arr == lastArrival) {
						found.set(found.size() - 1, journey);
					} else {
						if (found.size() == count) break;
						found.add(journey);
						lastArrival = arr;
					}
				}
			}
		}
		StringBuilder sb = new StringBuilder("<now>").append(now()).append("</now>");
		sb.append("<pas><pa><n>sessionID</n><v>").append("1").append("</v></pa>")
				.append("<pa><n>requestID</n><v>1</v></pa><pa><n>serverID</n><v>stand-in</v></pa></pas><ts>");
		String mapName = q.getOrDefault("coordOutputFormat", "MAP");
		for (List<Hop> journey : found) appendTrip(sb, journey, origin, destination, day, mapName);
		return sb.append("</ts>").toString();
	}

	/** Connection scan from the origin at minute t; the rides of the earliest arrival, or null. */
	private List<Hop> earliestArrival(List<Hop> hops, End origin, End destination, int t) {
		Map<Point, Integer> ready = new HashMap<>();
		Map<Point, Hop[]> via = new HashMap<>();
		for (Map.Entry<Point, Integer> w : origin.walks.entrySet()) ready.put(w.getKey(), t + w.getValue());
		Map<String, Hop> boarded = new HashMap<>();
		for (Hop h : hops) {
			if (h.dep < t) continue;
			String run = h.line.number + "/" + h.run;
			Point from = h.route.get(h.from), to = h.route.get(h.to);
			Integer r = ready.get(from);
			if (!boarded.containsKey(run)) {
				if (r == null || r > h.dep) continue;
				boarded.put(run, h);
			}
			Integer old = ready.get(to);
			if (old == null || h.arr + TRANSFER_MINUTES < old) {
				ready.put(to, h.arr + TRANSFER_MINUTES);
				via.put(to, new Hop[] {boarded.get(run), h});
			}
		}
		Point best = null;
		int bestArrival = Integer.MAX_VALUE;
		for (Map.Entry<Point, Integer> w : destination.walks.entrySet()) {
			if (!via.containsKey(w.getKey())) continue;
			int arr = via.get(w.getKey())[1].arr + w.getValue();
			if (arr < bestArrival) {
				bestArrival = arr;
				best = w.getKey();
			}
		}
		if (best == null) return null;
		List<Hop> rides = new ArrayList<>();
		Point at = best;
		while (true) {
			// Follow the rides back until one was boarded from a stop reached on foot from the origin.
			Hop[] ride = via.get(at);
			rides.add(0, ride[1]);
			rides.add(0, ride[0]);
			at = ride[0].route.get(ride[0].from);
			Integer walk = origin.walks.get(at);
			if (walk != null && t + walk <= ride[0].dep) break;
		}
		return rides;
	}

	private static int journeyArrival(List<Hop> rides, End destination) {
		Hop last = rides.get(rides.size() - 1);
		return last.arr + destination.walks.get(last.route.get(last.to));
	}

	private void appendTrip(StringBuilder sb, List<Hop> rides, End origin, End destination, LocalDate day,
			String mapName) {
		sb.append("<tp><ls>");
		Hop firstRide = rides.get(0);
		Point firstStop = firstRide.route.get(firstRide.from);
		int walkIn = origin.walks.get(firstStop);
		if (origin.stop != firstStop) {
			appendWalk(sb, origin.name, origin.id, origin.x, origin.y, firstRide.dep - walkIn,
					firstStop.name, firstStop.id, firstStop.x, firstStop.y, firstRide.dep, day);
		}
		int zoneMask = 0;
		for (int i = 0; i < rides.size(); i += 2) {
			Hop board = rides.get(i), alight = rides.get(i + 1);
			Line l = board.line;
			sb.append("<l><ps>");
			appendStopPoint(sb, board.route.get(board.from), board.dep, l.delay, day);
			appendStopPoint(sb, alight.route.get(alight.to), alight.arr, l.delay, day);
			sb.append("</ps><m><nu>").append(esc(l.number)).append("</nu><de>").append(esc(l.name))
					.append("</de><des>").append(esc(board.route.get(board.route.size() - 1).name))
					.append("</des><co>").append(l.mot).append("</co><ty>").append(l.mot).append("</ty></m>");
			sb.append("<realtime>").append(l.delay > 0 ? 1 : 0).append("</realtime><pss>");
			StringBuilder route = new StringBuilder();
			int minute = board.dep;
			for (int s = board.from; s <= alight.to; s++) {
				Point stop = board.route.get(s);
				zoneMask |= 1 << stop.zone;
				if (s > board.from) minute += runMinutes(l, board.route, s - 1);
				if (s > board.from && s < alight.to) {
					sb.append("<s>").append(stop.id).append(';').append(esc(stop.name)).append(';')
							.append(date(day, minute)).append(';').append(hhmm(minute)).append(';')
							.append(num(stop.x)).append(':').append(num(stop.y)).append(':').append(mapName).append(';')
							.append(l.delay).append("</s>");
				}
				route.append(route.length() > 0 ? " " : "").append(coord(stop.x, stop.y));
			}
			sb.append("</pss><pt>").append(route).append("</pt>");
			if (!l.notes.isEmpty()) {
				sb.append("<nos>");
				for (String[] n : l.notes) appendNote(sb, n, null);
				sb.append("</nos>");
			}
			sb.append("</l>");
		}
		Hop lastRide = rides.get(rides.size() - 1);
		Point lastStop = lastRide.route.get(lastRide.to);
		if (destination.stop != lastStop) {
			appendWalk(sb, lastStop.name, lastStop.id, lastStop.x, lastStop.y, lastRide.arr,
					destination.name, destination.id, destination.x, destination.y,
					lastRide.arr + destination.walks.get(lastStop), day);
		}
		sb.append("</ls>");
		int zones = Integer.bitCount(zoneMask);
		String[] fare = fares.isEmpty() ? null : fares.get(Math.min(zones, Collections.max(fares.keySet())));
		if (fare != null) {
			sb.append("<tcs><tc><n>Single</n><fa>").append(fare[0]).append("</fa><fc>").append(fare[1])
					.append("</fc></tc></tcs>");
		}
		sb.append("<zs>");
		for (int z = 0; z < 31; z++) if ((zoneMask & (1 << z)) != 0) sb.append("<z>").append(z).append("</z>");
		sb.append("</zs></tp>");
	}

	private void appendWalk(StringBuilder sb, String fromName, String fromId, double fx, double fy, int dep,
			String toName, String toId, double tx, double ty, int arr, LocalDate day) {
		sb.append("<l><ps>");
		appendTripPoint(sb, fromName, fromId, fx, fy, dep, 0, day);
		appendTripPoint(sb, toName, toId, tx, ty, arr, 0, day);
		sb.append("</ps><m><nu></nu><des>").append(esc(toName)).append("</des><co>100</co><ty>100</ty></m>")
				.append("<realtime>0</realtime><pt>").append(coord(fx, fy)).append(' ').append(coord(tx, ty))
				.append("</pt></l>");
	}

	private void appendStopPoint(StringBuilder sb, Point stop, int minute, int delay, LocalDate day) {
		appendTripPoint(sb, stop.name, stop.id, stop.x, stop.y, minute, delay, day);
	}

	private void appendTripPoint(StringBuilder sb, String name, String id, double x, double y, int minute,
			int delay, LocalDate day) {
		sb.append("<p><n>").append(esc(name)).append("</n><r><id>").append(id).append("</id><c>")
				.append(coord(x, y)).append("</c></r><st><da>").append(date(day, minute)).append("</da><t>")
				.append(hhmm(minute)).append("</t>");
		if (delay > 0) {
			sb.append("<rda>").append(date(day, minute + delay)).append("</rda><rt>").append(hhmm(minute + delay))
					.append("</rt>");
		}
		sb.append("</st></p>");
	}

	/** Resolves name_<prefix> (and type_<prefix>) to a stop, a point or a coordinate; null if unknown. */
	private End end(Map<String, String> q, String prefix) {
		String name = q.get("name_" + prefix);
		if (name == null) return null;
		End e = new End();
		String[] c = name.split(":");
		if (c.length >= 3 && isNumber(c[0]) && isNumber(c[1])) {
			double[] xy = toMap(Double.parseDouble(c[0]), Double.parseDouble(c[1]), c[2]);
			e.x = xy[0];
			e.y = xy[1];
			e.name = c.length > 3 && !c[3].isEmpty() ? c[3] : nearest(e.x, e.y, true).get(0).name;
			e.id = prefix.equals("destination") ? "99999998" : "99999997";
		} else {
			Point found = null;
			for (Point p : points) if (p.id.equals(name)) found = p;
			int best = 0;
			for (Point p : found == null ? points : Collections.<Point>emptyList()) {
				int quality = matchQuality(p, name);
				if (quality > best) {
					best = quality;
					found = p;
				}
			}
			if (found == null) return null;
			e.name = found.name;
			e.id = found.id;
			e.x = found.x;
			e.y = found.y;
			if (found.isStop) e.stop = found;
		}
		if (e.stop != null) {
			e.walks.put(e.stop, 0);
		} else {
			for (Point p : nearest(e.x, e.y, true)) {
				double d = p.distanceTo(e.x, e.y);
				if (d > MAX_WALK_METRES && !e.walks.isEmpty()) break;
				e.walks.put(p, (int) Math.ceil(d / WALK_METRES_PER_MINUTE));
			}
		}
		return e;
	}

	// ---------------------------------------------------------------- timetables

	/**
	 * Every hop of every run (both ways) departing in [from, to) minutes of the query day, by
	 * departure; lines whose means of transport the request excludes (exclMOT_<n>=1) are left out.
	 */
	private List<Hop> hops(int from, int to, Map<String, String> q) {
		List<Hop> hops = new ArrayList<>();
		for (Line l : lines.values()) {
			if ("1".equals(q.get("exclMOT_" + l.mot))) continue;
			for (int direction = 0; direction < 2; direction++) {
				List<Point> route = new ArrayList<>(l.stops);
				if (direction == 1) Collections.reverse(route);
				for (int dayStart = -1440; dayStart <= 1440; dayStart += 1440) {
					int run = 0;
					for (int start = l.first; start <= l.last; start += l.headway, run++) {
						int minute = dayStart + start;
						for (int s = 0; s + 1 < route.size(); s++) {
							Hop h = new Hop();
							h.line = l;
							h.run = run * 10 + direction + (dayStart + 1440) / 1440 * 100000;
							h.route = route;
							h.from = s;
							h.to = s + 1;
							h.dep = minute;
							minute += runMinutes(l, route, s);
							h.arr = minute;
							if (h.dep >= from && h.dep < to) hops.add(h);
						}
					}
				}
			}
		}
		hops.sort(Comparator.comparingInt(h -> h.dep));
		return hops;
	}

	/** Minutes from route stop s to s+1; a reversed route runs the same sections backwards. */
	private static int runMinutes(Line l, List<Point> route, int s) {
		boolean reversed = route.get(0) != l.stops.get(0);
		return l.runMinutes[reversed ? l.runMinutes.length - 1 - s : s];
	}

	// ---------------------------------------------------------------- departures

	private String departures(Map<String, String> q) {
		End at = end(q, "dm");
		LocalDateTime when = time(q, "itdDate", "itdTime");
		boolean arrivals = "arr".equals(q.get("itdDateTimeDepArr"));
		int limit = intParam(q, "limit", 20);
		LocalDate day = when.toLocalDate();
		int t = when.getHour() * 60 + when.getMinute();
		List<Point> stops = new ArrayList<>();
		if (at != null && at.stop != null) {
			stops.add(at.stop);
		} else if (at != null) {
			for (Point p : nearest(at.x, at.y, true)) if (p.distanceTo(at.x, at.y) <= NEARBY_METRES) stops.add(p);
		}
		List<Hop> events = new ArrayList<>();
		for (Hop h : hops(-1440, 2 * 1440, q)) {
			// A departure is a hop leaving the stop; an arrival is a hop reaching it.
			Point stop = arrivals ? h.route.get(h.to) : h.route.get(h.from);
			int minute = arrivals ? h.arr : h.dep;
			if (stops.contains(stop) && minute + h.line.delay >= t) events.add(h);
		}
		events.sort(Comparator.comparingInt(h -> (arrivals ? h.arr : h.dep) + h.line.delay));
		StringBuilder sb = new StringBuilder("<now>").append(now()).append("</now><dps>");
		for (int i = 0; i < events.size() && i < limit; i++) {
			Hop h = events.get(i);
			Point stop = arrivals ? h.route.get(h.to) : h.route.get(h.from);
			int minute = arrivals ? h.arr : h.dep;
			Line l = h.line;
			sb.append("<dp><n>").append(esc(stop.name)).append("</n><realtime>").append(l.delay > 0 ? 1 : 0)
					.append("</realtime>");
			if (arrivals) sb.append("<isArrival>1</isArrival>");
			sb.append("<st><da>").append(date(day, minute)).append("</da><t>").append(hhmm(minute)).append("</t>");
			if (l.delay > 0) {
				sb.append("<rda>").append(date(day, minute + l.delay)).append("</rda><rt>")
						.append(hhmm(minute + l.delay)).append("</rt>");
			}
			sb.append("</st><m><nu>").append(esc(l.number)).append("</nu><des>")
					.append(esc(h.route.get(h.route.size() - 1).name)).append("</des><from>")
					.append(esc(h.route.get(0).name)).append("</from><co>").append(l.mot).append("</co><ty>")
					.append(l.mot).append("</ty></m><r><id>").append(stop.id).append("</id></r><c>")
					.append(coord(stop.x, stop.y)).append("</c>");
			if (!l.notes.isEmpty()) {
				sb.append("<nos>");
				for (String[] n : l.notes) appendNote(sb, n, null);
				sb.append("</nos>");
			}
			sb.append("</dp>");
		}
		return sb.append("</dps>").toString();
	}

	// ---------------------------------------------------------------- coord, addinfo

	private String coord(Map<String, String> q) {
		String[] c = q.getOrDefault("coord", "").split(":");
		double x = Double.parseDouble(c[0]), y = Double.parseDouble(c[1]);
		int max = intParam(q, "max", 50);
		Map<String, Integer> radius = new HashMap<>();
		for (int n = 1; q.containsKey("type_" + n); n++) {
			radius.put(q.get("type_" + n), intParam(q, "radius_" + n, 1000));
		}
		StringBuilder sb = new StringBuilder("<ci>");
		int count = 0;
		for (Point p : nearest(x, y, false)) {
			Integer r = radius.get(p.isStop ? "STOP" : "POI_POINT");
			int distance = (int) Math.round(p.distanceTo(x, y));
			if (r == null || distance > r || count >= max) continue;
			count++;
			String extra = "<ds>" + distance + "</ds>" + (p.isStop
					? (p.lines.isEmpty() ? "" : "<mot>" + p.lines.get(0).mot + "</mot>")
					: "<attrs><attr><n>POI_DRAW_CLASS</n><v>" + p.drawClass + "</v></attr></attrs>");
			appendPoint(sb, "p", p.name, p.type(), p.id, p.place, p.x, p.y, extra);
		}
		return sb.append("</ci>").toString();
	}

	private String addInfo() {
		StringBuilder sb = new StringBuilder("<now>").append(now()).append("</now><nos>");
		for (Line l : lines.values()) for (String[] n : l.notes) appendNote(sb, n, l);
		return sb.append("</nos>").toString();
	}

	private void appendNote(StringBuilder sb, String[] note, Line concerned) {
		sb.append("<no><he>").append(esc(note[1])).append("</he><tx>").append(esc(note[2])).append("</tx><pri>")
				.append(note[0]).append("</pri>");
		if (concerned != null) {
			sb.append("<sid>EFA</sid><li><nu>").append(esc(concerned.number)).append("</nu><co>")
					.append(concerned.mot).append("</co><ty>").append(concerned.mot).append("</ty><des>")
					.append(esc(concerned.stops.get(concerned.stops.size() - 1).name)).append("</des></li>");
		}
		sb.append("</no>");
	}

	// ---------------------------------------------------------------- helpers

	/** Map coordinates of x:y given in mapName; "WGS84..." means longitude:latitude in degrees. */
	private double[] toMap(double x, double y, String mapName) {
		if (!mapName.startsWith("WGS84")) return new double[] {x, y};
		double metresPerDegree = 111320;
		return new double[] {
				projection[2] + (x - projection[1]) * metresPerDegree * Math.cos(Math.toRadians(projection[0])),
				projection[3] - (y - projection[0]) * metresPerDegree};
	}

	private static LocalDateTime time(Map<String, String> q, String dateKey, String timeKey) {
		LocalDateTime now = LocalDateTime.now().withSecond(0).withNano(0);
		String d = q.get(dateKey), t = q.get(timeKey);
		if (d == null || t == null) return now;
		String hhmm = "0000".substring(Math.min(4, t.length())) + t;
		return LocalDate.parse(d, DateTimeFormatter.BASIC_ISO_DATE)
				.atTime(Integer.parseInt(hhmm.substring(0, 2)) % 24, Integer.parseInt(hhmm.substring(2, 4)));
	}

	private static String now() {
		return LocalDateTime.now().withNano(0).format(DateTimeFormatter.ISO_LOCAL_DATE_TIME);
	}

	private static int minutes(String hhmm) {
		int v = Integer.parseInt(hhmm);
		return v / 100 * 60 + v % 100;
	}

	private static String date(LocalDate day, int minute) {
		return day.plusDays(Math.floorDiv(minute, 1440)).format(DateTimeFormatter.BASIC_ISO_DATE);
	}

	private static String hhmm(int minute) {
		int m = Math.floorMod(minute, 1440);
		return String.format(Locale.ROOT, "%02d%02d", m / 60, m % 60);
	}

	private static String coord(double x, double y) { return num(x) + "," + num(y); }

	private static String num(double v) {
		return v == Math.rint(v) ? Long.toString((long) v) : Double.toString(v);
	}

	private static boolean isNumber(String s) {
		try {
			Double.parseDouble(s);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	private static int intParam(Map<String, String> q, String key, int fallback) {
		try {
			return Integer.parseInt(q.get(key));
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
