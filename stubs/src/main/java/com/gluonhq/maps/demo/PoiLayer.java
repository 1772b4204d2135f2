// Stand-in for the points-of-interest layer of the Gluon Maps demo, which no registry serves (see the class comment).
package com.gluonhq.maps.demo;

import com.gluonhq.maps.MapLayer;
import com.gluonhq.maps.MapPoint;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.geometry.Point2D;
import javafx.scene.Node;

/**
 * Stands in for the points-of-interest layer of the Gluon Maps demo (no registry serves it): a
 * map layer that keeps each added node on its map point as the map moves and zooms.
 */
public class PoiLayer extends MapLayer {

    private final Map<Node, MapPoint> points = new LinkedHashMap<>();

    public void addPoint(MapPoint point, Node node) {
        points.put(node, point);
        getChildren().add(node);
        markDirty();
    }

    @Override
    protected void layoutLayer() {
        points.forEach((node, point) -> {
            Point2D position = baseMap.getMapPoint(point.getLatitude(), point.getLongitude());
            node.setTranslateX(position.getX());
            node.setTranslateY(position.getY());
        });
    }
}
