// Stand-in for the Gluon Maps tile retriever of the client's maps build, which no registry serves (see the class comment).
package com.gluonhq.impl.maps;

import com.gluonhq.maps.tile.TileRetriever;

import java.util.concurrent.CompletableFuture;

import javafx.scene.image.Image;

/**
 * Stands in for the tile retriever of the Gluon Maps fork the client was built with (no registry
 * serves it). It is the map library's TileRetriever service (META-INF/services), so every MapView
 * takes its tiles from the source last given to setHost: "osm", "mapbox" (with MAPBOX_AT), or a
 * base URL such as the "http://host/osm/" the client makes of the "local" source.
 */
public class ImageRetriever implements TileRetriever {

    public static final String[] admissibleTileSources = {"osm", "local", "mapbox"};

    public static String MAPBOX_AT = "";

    private static volatile String host = "osm";

    public static void setHost(String tileSource) {
        host = tileSource;
    }

    @Override
    public CompletableFuture<Image> loadTile(int zoom, long i, long j) {
        return CompletableFuture.completedFuture(new Image(tileUrl(zoom, i, j), true));
    }

    static String tileUrl(int zoom, long i, long j) {
        String source = host;
        if ("osm".equals(source)) {
            return "https://tile.openstreetmap.org/" + zoom + "/" + i + "/" + j + ".png";
        }
        if ("mapbox".equals(source)) {
            return "https://api.mapbox.com/styles/v1/mapbox/streets-v11/tiles/256/" + zoom + "/" + i + "/" + j
                    + "?access_token=" + MAPBOX_AT;
        }
        return source + (source.endsWith("/") ? "" : "/") + zoom + "/" + i + "/" + j + ".png";
    }
}
