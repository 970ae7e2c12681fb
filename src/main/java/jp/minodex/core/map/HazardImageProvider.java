/*
 * getTile looks in local storage first and goes to the network only on a miss, so each tile of a
 * mode is downloaded once and then served from disk. The host is asked of URLStringFactory at each
 * miss; a null host ends the request with NO_TILE and nothing is stored.
 */
package jp.minodex.core.map;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.util.Locale;

import jp.minodex.core.application.AppUtil;
import jp.minodex.core.net.HttpClient;
import jp.minodex.core.net.URLStringFactory;

/**
 * Serves the 256 x 256 tiles of one hazard layer from the API host,
 * {scheme}://{host}/hazard/tile/{mode}/{z}/{x}/{y}.{extension}, keeping each fetched tile in the
 * app's storage under hazard/{mode}. A tile that cannot be had is NO_TILE.
 */
public class HazardImageProvider implements TileProvider {

    private static final int TILE_SIZE = 256;

    private final String hazardMode;
    private final String extension;
    private final TileImageStorage storage;

    public HazardImageProvider(Context context, String hazardMode, String extension) {
        this.hazardMode = hazardMode;
        this.extension = extension;
        this.storage = new TileImageStorage(context, "hazard", hazardMode);
    }

    @Override
    public Tile getTile(int x, int y, int zoom) {
        // An empty stored file counts as a miss, the same as no file.
        byte[] data = this.storage.load(x, y, zoom);
        if (data == null || data.length == 0) {
            String hostname = URLStringFactory.APIHostname();
            if (hostname == null) {
                return NO_TILE;
            }
            // The path order is mode, zoom, x, y: getTile(3, 5, 4) with mode m and extension png
            // asks for .../hazard/tile/m/4/3/5.png.
            String urlString = String.format(Locale.US, "%s://%s/hazard/tile/%s/%d/%d/%d.%s",
                    URLStringFactory.APIScheme(), hostname, this.hazardMode, zoom, x, y, this.extension);
            try {
                // The third argument is true only when the built URL starts with https.
                data = HttpClient.getByteArray(urlString, 0, urlString.startsWith("https"), false);
            } catch (Exception e) {
                Log.e(AppUtil.getTag(), "Hazard tile is not available: " + urlString, e);
                return NO_TILE;
            }
            // An empty answer is not saved, so the next request for this tile tries the network
            // again.
            if (data == null || data.length == 0) {
                return NO_TILE;
            }
            this.storage.save(data, x, y, zoom);
        }
        return new Tile(TILE_SIZE, TILE_SIZE, data);
    }
}
