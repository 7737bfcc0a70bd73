/*
 * Loads tiling parameters for each zoom level (tile count, tile pixel size, real-world offset and
 * extent), keeps them in a map keyed by level and tracks the highest level seen. startLoading
 * either fetches the URL over HTTP with this object as listener, so the result arrives in
 * onResponseReceived or onAborted, or reads an asset. The text is parsed as XML through this
 * class's own SAX callbacks or, for URLs not ending in "xml", by a string scan of a script-style
 * format. Downloads that parse are stored in ProfileManager state preferences under the URL and
 * read back after failures. The onConfigLoaded callback runs when an XML document or script scan
 * completes.
 */
package com.ixvatro.common.map.layer;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.map.tiles.TileManager;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.TextHelper;
import com.ixvatro.efa.profile.ProfileManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MapConfiguration extends DefaultHandler implements IHttpListener {

    /**
     * The zoom level read last, null before the configuration is read.
     */
    private ZoomlevelConfiguration currentZoomlevel = null;
    private long timestamp;
    private final String url;
    private final Runnable onConfigLoaded;
    private boolean hasStartedLoading = false;
    /**
     * Set by startLoading or setContext; the cache and response paths pass it to ProfileManager.
     */
    private Context context;
    /**
     * With one retry, a first abort retries at once, and a second abort, after a 500 ms sleep,
     * falls back to the cache.
     */
    private final int maxRetryCount = 1;
    private int retries = 0;
    private final HashMap<Integer, ZoomlevelConfiguration> zoomlevels = new HashMap<Integer, ZoomlevelConfiguration>();
    public static final String TYPE_MAP = "map";
    public static final String TYPE_SATELLITE = "sat";
    public static final String TYPE_HYBRID = "hyb";
    
    /**
     * Starts at 0 and only rises, so it stays 0 when all levels are negative and is not lowered
     * when a level is overwritten.
     */
    private int maxZoomlevel = 0;

    /**
     * Uses the configured layer config location and no callback, so nothing runs when loading
     * finishes.
     */
    public MapConfiguration() {
        super();
        url = AppConfig.getInstance().Map_Layer1_ConfigFile;
        onConfigLoaded = null;
    }

    public MapConfiguration(final String url, final Runnable onConfigLoaded) {
        super();
        this.url = url;
        this.onConfigLoaded = onConfigLoaded;
    }

    /**
     * Replaces any earlier entry for the same level.
     */
    public void addZoomlevelConfig(final int zoomlevel, final ZoomlevelConfiguration config) {
        zoomlevels.put(zoomlevel, config);
        
        if (zoomlevel > maxZoomlevel) {
        	maxZoomlevel = zoomlevel;
        }
    }

    @Override
    public void endDocument() throws SAXException {
        super.endDocument();

        // Runs once per XML document parsed to its end, whether it came from the network, an asset
        // or the cache.
        if (onConfigLoaded != null) {
            onConfigLoaded.run();
        }
        Log.d("MapConfig", "Map configuration finished loading.");
    }

    public int getNumberOfZoomlevels() {
        return zoomlevels.size();
    }

    /**
     * These four getters read the most recently parsed level, not one chosen by the caller; before
     * any level is parsed, currentZoomlevel is null and they throw NullPointerException.
     */
    public double getRealOffsetX() {
        return currentZoomlevel.realOffsetX;
    }

    public double getRealOffsetY() {
        return currentZoomlevel.realOffsetY;
    }

    public int getTilePixelHeight() {
        return currentZoomlevel.tilePixelHeight;
    }

    public int getTilePixelWidth() {
        return currentZoomlevel.tilePixelWidth;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public ZoomlevelConfiguration getZoomlevel(final int zoomLevel) {
        final ZoomlevelConfiguration config = zoomlevels.get(zoomLevel);

        return config;
    }

    public HashMap<Integer, ZoomlevelConfiguration> getZoomlevels() {
        return zoomlevels;
    }

    public boolean hasStartedLoading() {
        return hasStartedLoading;
    }

    /**
     * The map is created with the object and never replaced, so this is true exactly when at least
     * one level is stored.
     */
    public boolean isValid() {
        return zoomlevels != null && zoomlevels.size() > 0;
    }
    
    /**
     * Reads the stored copy for this URL and parses it the same way as a download; parse errors
     * are only printed, and levels already stored are kept.
     */
    public void loadMapConfigFromCache() {
        final String mapConfigContent = ProfileManager.getInstance(context).getStatePreference(url);
        
        try {
            if (url != null && url.endsWith("xml")) {
                Xml.parse(mapConfigContent, this);
            } else {
                parseJavaScriptConfig(mapConfigContent);
            }
        } catch (final Exception e1) {
            e1.printStackTrace();
        }
    }

    @Override
    public void onAborted(final HttpRequest request) {

        Log.e("TiledLayerConfiguration", "failed to load map layer configuration from: " + url + " retries: "
                + retries + " maxRetryCount " + maxRetryCount);
        try {
            // The sleep grows with the retry count: 0 ms on the first abort, 500 ms on the second.
            Thread.sleep(retries * 500);
        } catch (final InterruptedException e) {
        }

        if (retries < maxRetryCount) {
            retries++;
            startLoading(context);
        } else {
            loadMapConfigFromCache();
        }
    }

    @Override
    public void onContentUpdate(final HttpRequest request) {
    }

    @Override
    public void onResponseReceived(final HttpRequest request) {

        boolean loadedSuccessful = false;
        try {
            // The bytes are decoded with the platform default charset.
            final byte[] textbuffer = HttpRequest.readStreamToArray(request.getInputStream());
            String content = new String(textbuffer);

            // strip \r\n -> \n
            content = content.replaceAll("\r\n", "\n");

            // Clear map cache, because map config file changed.
            final String mapConfigContentFromCache = ProfileManager.getInstance(context).getStatePreference(url);
            // The stored copy was saved after the same line-ending normalization, so a copy
            // differing only in CRLF versus LF does not clear the tile cache; with no stored copy
            // nothing is cleared.
            if (mapConfigContentFromCache != null && !content.equals(mapConfigContentFromCache)) {
                TileManager.clearMapTileCache();
            }
            
            if (url.endsWith("xml")) {
                // Malformed zoomLevel attributes are caught inside startElement, so such content
                // still parses and is stored.
                Xml.parse(content, this);
                // The content is written to the cache. This happens after a successful parse,
                // so content that fails to parse is not stored.
                ProfileManager.getInstance(context).setStatePreference(url, content);
            } else {
                parseJavaScriptConfig(content);
                ProfileManager.getInstance(context).setStatePreference(url, content);
            }
            loadedSuccessful = true;
        } catch (final Exception e1) {
            e1.printStackTrace();
        }
        
        // Any failure while reading, parsing or storing falls back to the stored copy; levels
        // parsed before the failure stay in the map.
        if (!loadedSuccessful) {
            loadMapConfigFromCache();
        }
    }

    /**
     * Lets a later startLoading retry again after onAborted has used up the retry.
     */
    public void resetRetryCount() {
        retries = 0;
    }
    
    public void setTimestamp(final long timestamp) {
        this.timestamp = timestamp;
    }
    
    @Override
    public void startElement(final String uri, final String localName, final String qName, final Attributes attributes)
            throws SAXException {

        super.startElement(uri, localName, qName, attributes);

        // Each zoomLevel element becomes one entry; a later element with the same level replaces
        // the earlier one.
        if (localName.equals("zoomLevel")) {

            try {

                // currentZoomlevel is replaced before the attributes are read, so a missing or
                // non-numeric attribute throws past the put below and that level is not stored.
                currentZoomlevel = new ZoomlevelConfiguration();

                currentZoomlevel.zoomlevelIndex = Integer.parseInt(attributes.getValue("level"));
                currentZoomlevel.tilePixelWidth = Integer.parseInt(attributes.getValue("tileSizeX"));
                currentZoomlevel.tilePixelHeight = Integer.parseInt(attributes.getValue("tileSizeY"));
                currentZoomlevel.numberOfTilesX = Integer.parseInt(attributes.getValue("numberOfTilesX"));
                currentZoomlevel.numberOfTilesY = Integer.parseInt(attributes.getValue("numberOfTilesY"));
                currentZoomlevel.realOffsetX = Double.parseDouble(attributes.getValue("realOffsetX"));
                currentZoomlevel.realOffsetY = Double.parseDouble(attributes.getValue("realOffsetY"));
                currentZoomlevel.realWidth = Double.parseDouble(attributes.getValue("realWidth"));
                currentZoomlevel.realHeight = Double.parseDouble(attributes.getValue("realHeight"));

                zoomlevels.put(currentZoomlevel.zoomlevelIndex, currentZoomlevel);
                
                //Set max. zoomlevel
                if (currentZoomlevel.zoomlevelIndex > maxZoomlevel) {
                	maxZoomlevel = currentZoomlevel.zoomlevelIndex;
                }
            } catch (final Exception ex) {
                Log.e("TiledLayerConfiguration", "Config file is malformed!");
            }
        }
    }
    
    /**
     * Finds each "MDVMapConfigZoomLevel" marker, then searches for the eight keys strictly in the
     * order written, each search starting where the previous key was found, so the keys must
     * follow their marker in that order. A missing key makes indexOf return -1, and valueOfKey
     * then throws; the exception leaves this method, skips the callback and is caught by the
     * calling load method. After realHeight the marker search continues from that position, and
     * the loop ends when no marker follows.
     */
    protected void parseJavaScriptConfig(final String content) {

        int lastEntry = 0;
        int currentZoomlevelIndex = 0;

        do {

            lastEntry = content.indexOf("MDVMapConfigZoomLevel", lastEntry);

            if (lastEntry != -1) {

                currentZoomlevel = new ZoomlevelConfiguration();
                currentZoomlevelIndex = zoomlevelIndex(content, lastEntry);
                currentZoomlevel.zoomlevelIndex = currentZoomlevelIndex;

                lastEntry = content.indexOf("tileSizeX", lastEntry);
                currentZoomlevel.tilePixelWidth = Integer.parseInt(valueOfKey(content, lastEntry));

                lastEntry = content.indexOf("tileSizeY", lastEntry);
                currentZoomlevel.tilePixelHeight = Integer.parseInt(valueOfKey(content, lastEntry));

                lastEntry = content.indexOf("numberOfTilesX", lastEntry);
                currentZoomlevel.numberOfTilesX = Integer.parseInt(valueOfKey(content, lastEntry));

                lastEntry = content.indexOf("numberOfTilesY", lastEntry);
                currentZoomlevel.numberOfTilesY = Integer.parseInt(valueOfKey(content, lastEntry));

                lastEntry = content.indexOf("realOffsetX", lastEntry);
                currentZoomlevel.realOffsetX = Double.parseDouble(valueOfKey(content, lastEntry));

                lastEntry = content.indexOf("realOffsetY", lastEntry);
                currentZoomlevel.realOffsetY = Double.parseDouble(valueOfKey(content, lastEntry));

                lastEntry = content.indexOf("realWidth", lastEntry);
                currentZoomlevel.realWidth = Double.parseDouble(valueOfKey(content, lastEntry));

                lastEntry = content.indexOf("realHeight", lastEntry);
                currentZoomlevel.realHeight = Double.parseDouble(valueOfKey(content, lastEntry));

                zoomlevels.put(currentZoomlevel.zoomlevelIndex, currentZoomlevel);
                
              //Set max. zoomlevel
                if (currentZoomlevel.zoomlevelIndex > maxZoomlevel) {
                	maxZoomlevel = currentZoomlevel.zoomlevelIndex;
                }
            }

        } while (lastEntry != -1);

        // Reached only when the scan finished without an exception.
        if (onConfigLoaded != null) {
            onConfigLoaded.run();
        }
    }

    /**
     * Takes the text from the key up to the next ")", splits it on commas, and returns the second
     * piece without quotes or surrounding spaces. For tileSizeX", 256) the pieces are tileSizeX"
     * and " 256", giving 256. A value containing a comma is cut at that comma.
     */
    public String valueOfKey(final String content, final int index) {

        // Example: ...,tileSizeX", 256...
        final int from = index;
        final int to = content.indexOf(")", index);
        final String entry = content.substring(from, to);
        String value = entry.split(",")[1];
        value = value.replace("\"", "").replace("'", "").trim();

        return value;
    }

    /**
     * Keeps only digits and dots between the marker and the next ")", so MDVMapConfigZoomLevel(12
     * becomes 12; any dot in that span makes Integer.valueOf throw.
     */
    public int zoomlevelIndex(final String content, final int index) {

        final int from = index;
        final int to = content.indexOf(")", index);

        final String clearedNumber = content.substring(from, to).replaceAll("[^0-9.]", "").trim();
        final int value = Integer.valueOf(clearedNumber);

        return value;
    }

    public void startLoading(final Context context) {

        this.context = context;
        // Only URLs starting with "http:" or "https:" are fetched. Any other value is read as an
        // asset name and parsed as ISO-8859-1 XML.
        if (url.startsWith("http:") || url.startsWith("https:")) {
            HttpRequest.request(url, this);
        } else if (context != null) {
            // The asset text is turned back into bytes with the platform default charset before
            // being parsed as ISO-8859-1.
            final String contentOfConfigXml = TextHelper.readAssetTextFile(this.context, url);
            try {
                Xml.parse(new ByteArrayInputStream(contentOfConfigXml.getBytes()), Xml.Encoding.ISO_8859_1, this);
            } catch (final IOException e) {
                e.printStackTrace();
            } catch (final SAXException e) {
                e.printStackTrace();
            }
        }
        // Set whenever this method returns, including when context is null and no asset was read.
        hasStartedLoading = true;
    }

    public void setContext(final Context context) {
        this.context = context;
    }
    
    public int getMaxZoomlevel() {
    	return maxZoomlevel;
    }
    
    /**
     * Parameters of one zoom level; the fields are public and filled directly by the parsers and
     * by callers of addZoomlevelConfig.
     */
    public class ZoomlevelConfiguration {

        public int numberOfTilesX;

        public int numberOfTilesY;

        public double realHeight;

        public double realOffsetX;

        public double realOffsetY;

        public double realWidth;

        public int tilePixelHeight;

        public int tilePixelWidth;

        public int zoomlevelIndex;

        /**
         * Returns pixels per real unit, the same ratio LineLayer stores as factorX: 4 tiles of 256
         * pixels over a real width of 1024 give 1.0. The tile count and the pixel size are
         * multiplied as ints before the division.
         */
        public double getPixelToWorldFactorX() {
            return numberOfTilesX * tilePixelWidth / realWidth;
        }

        public double getPixelToWorldFactorY() {
            return numberOfTilesY * tilePixelHeight / realHeight;
        }

        public double getRealTileHeight() {
            return realHeight / (double) numberOfTilesY;
        }

        /**
         * Real-world width covered by one tile; a real width of 1024 over 4 tiles gives 256.
         */
        public double getRealTileWidth() {
            return realWidth / (double) numberOfTilesX;
        }

        @Override
        public String toString() {
            return "ZoomlevelConfiguration [numberOfTilesX=" + numberOfTilesX + ", numberOfTilesY=" + numberOfTilesY
                    + ", realHeight=" + realHeight + ", realOffsetX=" + realOffsetX + ", realOffsetY=" + realOffsetY
                    + ", realWidth=" + realWidth + ", tilePixelHeight=" + tilePixelHeight + ", tilePixelWidth="
                    + tilePixelWidth + ", zoomlevelIndex=" + zoomlevelIndex + "]";
        }
    }
}
