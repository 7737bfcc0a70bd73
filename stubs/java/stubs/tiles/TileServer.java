/*
 * STAND-IN for the map tile server and its map configuration file (AppConfig.Map_Layer1_BaseUrl
 * and Map_Layer1_ConfigFile), which cannot be had here. A tile server is a renderer; this one draws
 * no map, only plain tiles of one solid shade per zoom level, so that the app's map can fetch,
 * cache and draw tiles on this machine.
 *
 * It serves, on 127.0.0.1:
 *   /maps/mapConfig.xml and /maps/<any>.js  the map configuration, as the XML and the JavaScript
 *                                           form that MapConfiguration parses;
 *   /maps/<zoom>/<row/100>_<col/100>/<row>_<col>.png
 *                                           a tile, in the layout of MdvTileStorageFormatter.
 * The configuration has zoom levels 0 to MAX_ZOOMLEVEL over one square area of SIZE map units from
 * (ORIGIN_X, ORIGIN_Y); level z has 2^z by 2^z tiles of 256 pixels.
 *
 * Start: mvn -q -o exec:java -Dexec.mainClass=stubs.tiles.TileServer [-Dexec.args=PORT]
 */
package stubs.tiles;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class TileServer {

	// the area holds the EFA stand-in's network (stubs/efa/network.txt)
	public static final double ORIGIN_X = 70000;
	public static final double ORIGIN_Y = 170000;
	public static final double SIZE = 65536;
	public static final int MAX_ZOOMLEVEL = 8;
	public static final int TILE_SIZE = 256;

	private static final Pattern TILE = Pattern.compile("/maps/(\\d+)/(\\d+)_(\\d+)/(\\d+)_(\\d+)\\.png");

	private final HttpServer server;

	/** Listens on 127.0.0.1 at the given port; 0 picks a free one. */
	public TileServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/maps/", this::handle);
		server.setExecutor(Executors.newFixedThreadPool(4));
		server.start();
	}

	/** The value for AppConfig.Map_Layer1_BaseUrl. */
	public String getBaseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/maps/";
	}

	/** The value for AppConfig.Map_Layer1_ConfigFile, in the XML or the JavaScript form. */
	public String getConfigUrl(boolean javaScript) {
		return getBaseUrl() + (javaScript ? "mdvMapSettings_gis.js" : "mapConfig.xml");
	}

	public void stop() {
		server.stop(0);
		((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] body = null;
		String type = "text/plain";
		Matcher tile = TILE.matcher(path);
		if (path.equals("/maps/mapConfig.xml")) {
			body = configXml().getBytes("ISO-8859-1");
			type = "text/xml";
		} else if (path.endsWith(".js")) {
			body = configJavaScript().getBytes("ISO-8859-1");
			type = "application/javascript";
		} else if (tile.matches()) {
			int zoom = Integer.parseInt(tile.group(1));
			int row = Integer.parseInt(tile.group(4));
			int column = Integer.parseInt(tile.group(5));
			boolean inDirectory = Integer.parseInt(tile.group(2)) == row / 100
					&& Integer.parseInt(tile.group(3)) == column / 100;
			if (zoom <= MAX_ZOOMLEVEL && row < (1 << zoom) && column < (1 << zoom) && inDirectory) {
				body = tile(zoom);
				type = "image/png";
			}
		}
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.getResponseHeaders().set("Content-Type", type);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
		exchange.close();
	}

	static String configXml() {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<mapConfig>\n");
		for (int z = 0; z <= MAX_ZOOMLEVEL; z++) {
			int tiles = 1 << z;
			sb.append(String.format(Locale.US,
					"  <zoomLevel level=\"%d\" tileSizeX=\"%d\" tileSizeY=\"%d\" numberOfTilesX=\"%d\" numberOfTilesY=\"%d\""
							+ " realOffsetX=\"%.1f\" realOffsetY=\"%.1f\" realWidth=\"%.1f\" realHeight=\"%.1f\"/>\n",
					z, TILE_SIZE, TILE_SIZE, tiles, tiles, ORIGIN_X, ORIGIN_Y, SIZE, SIZE));
		}
		return sb.append("</mapConfig>\n").toString();
	}

	static String configJavaScript() {
		StringBuilder sb = new StringBuilder("// map configuration\n");
		for (int z = 0; z <= MAX_ZOOMLEVEL; z++) {
			int tiles = 1 << z;
			sb.append(String.format(Locale.US, "var level%d = new MDVMapConfigZoomLevel(%d);\n", z, z));
			String[] keys = { "tileSizeX", "tileSizeY", "numberOfTilesX", "numberOfTilesY", "realOffsetX", "realOffsetY",
					"realWidth", "realHeight" };
			Object[] values = { TILE_SIZE, TILE_SIZE, tiles, tiles, ORIGIN_X, ORIGIN_Y, SIZE, SIZE };
			for (int i = 0; i < keys.length; i++) {
				sb.append(String.format(Locale.US, "level%d.set(\"%s\", %s);\n", z, keys[i], values[i]));
			}
		}
		return sb.toString();
	}

	/** A plain tile; its shade of green darkens with the zoom level. */
	static synchronized byte[] tile(int zoom) throws IOException {
		BufferedImage image = new BufferedImage(TILE_SIZE, TILE_SIZE, BufferedImage.TYPE_INT_RGB);
		int rgb = ((215 - 10 * zoom) << 16) | ((235 - 6 * zoom) << 8) | (200 - 12 * zoom);
		for (int y = 0; y < TILE_SIZE; y++)
			for (int x = 0; x < TILE_SIZE; x++)
				image.setRGB(x, y, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	public static void main(String[] args) throws IOException {
		TileServer server = new TileServer(args.length > 0 ? Integer.parseInt(args[0]) : 8081);
		System.out.println("Tile server stand-in running. Set");
		System.out.println("  AppConfig.Map_Layer1_BaseUrl   = " + server.getBaseUrl());
		System.out.println("  AppConfig.Map_Layer1_ConfigFile = " + server.getConfigUrl(true));
	}
}
