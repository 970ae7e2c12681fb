/*
 * getTile checks the visible flag first, then the stored bytes, and never touches the network. The
 * width and height given at construction are reported for every tile, whatever the stored image
 * holds.
 */
package jp.minodex.core.map;

import android.content.Context;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

/**
 * Serves base map tiles from the app's storage, where the offline map download unpacks them as
 * {type}/{dataID}/{z}/{x}/{y}. A tile not stored, or any tile while invisible, is NO_TILE.
 */
public class TileImageProvider implements TileProvider {

    private final int width;
    private final int height;
    private final TileImageStorage storage;
    /**
     * Starts true; once set false, getTile returns NO_TILE without reading storage until it is set
     * back.
     */
    private boolean visible = true;

    public TileImageProvider(Context context, int width, int height, String type, String dataID) {
        this.width = width;
        this.height = height;
        this.storage = new TileImageStorage(context, type, dataID);
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Override
    public Tile getTile(int x, int y, int zoom) {
        if (!this.visible) {
            return NO_TILE;
        }
        byte[] data = this.storage.load(x, y, zoom);
        // An empty stored file is treated the same as a missing one.
        if (data == null || data.length == 0) {
            return NO_TILE;
        }
        return new Tile(this.width, this.height, data);
    }
}
