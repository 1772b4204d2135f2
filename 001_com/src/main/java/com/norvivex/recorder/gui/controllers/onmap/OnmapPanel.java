/*
 * Shows on a map where the users in a timeline event were, using GPS positions fetched for that
 * event. newViewLayer collects user ids from whichever call or journal record the event holds. It
 * then requests positions for a time window around the event start and passes the reply to
 * processGpsData. That method keeps each user's fix closest in time to the event, lists users with
 * no fix in unknownList, and swaps customLayer for a new PoiLayer of pins on the JavaFX thread.
 * customLayer is the one layer replaced on each update; at construction it holds the
 * device-position marker built by positionLayer.
 */
package com.norvivex.recorder.gui.controllers.onmap;

import com.gluonhq.charm.down.Services;
import com.gluonhq.charm.down.plugins.Position;
import com.gluonhq.charm.down.plugins.PositionService;
import com.gluonhq.maps.MapPoint;
import com.gluonhq.maps.MapView;
import com.gluonhq.maps.demo.PoiLayer;
import com.norvivex.recorder.Globals;
import com.norvivex.recorder.data.EventRow;
import com.norvivex.recorder.data.Message;
import com.norvivex.recorder.data.PTTSession;
import com.norvivex.recorder.data.Server;
import com.norvivex.recorder.gui.controllers.userdata.tabs.messages.MessagePopup;
import com.norvivex.recorder.gui.date.DateRange;
import com.norvivex.recorder.models.UserDataModel;
import com.norvivex.recorder.utils.UserDataUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.ListView;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.stage.Popup;
import javafx.util.Duration;

import org.json.JSONArray;
import org.json.JSONObject;

public class OnmapPanel extends MapView {

    private static final Logger LOGGER = Logger.getLogger(OnmapPanel.class.getName());

    /**
     * pinImage marks a fix within two minutes of the event start; pinImageLastPosition marks one
     * further away in time and comes with a hover hint giving its time.
     */
    private final Image pinImage = new Image("/draw/map_pin.png");
    private final Image pinImageLastPosition = new Image("/draw/map_pin_prev_my.png");
    private final Tooltip tooltipPoint = new Tooltip();
    /**
     * Its gate auth string yields the server id sent with each GPS request.
     */
    private final Server server;
    /**
     * List owned by the enclosing controller; its parent is shown or hidden here depending on
     * whether some users lack a position, so it must sit inside a container.
     */
    private final ListView<String> unknownList;
    /**
     * Device-position marker point; stays null when no PositionService is available, and the
     * position listener moves it in place.
     */
    private MapPoint mapPoint;
    /**
     * The layer currently on the map; removed and replaced on each update, and set to null after a
     * lookup with no reply.
     */
    private PoiLayer customLayer;

    public OnmapPanel(Server server, ListView<String> unknownList) {
        customLayer = null;
        this.server = server;
        this.unknownList = unknownList;
        init();
    }

    /**
     * Called from the constructor to put the position layer on the map as customLayer.
     */
    public void init() {
        customLayer = positionLayer();
        addLayer(customLayer);
    }

    public void newViewLayer(EventRow eventRow) {
        // Does nothing unless the first item held by the timeline map panel controller is an
        // OnmapPanelController.
        if (Globals.WINDOW_MANAGER.getMainWindowController().getTimelineMapPanelController()
                .getItems().get(0) instanceof OnmapPanelController == false) {
            return;
        }
        int serverId = UserDataUtils.getServerIdFromGateAuthString(server.getGateAuth());
        // A set, so a user who appears twice, such as identical sender and callee ids, is
        // requested only once.
        Set<Integer> us = new HashSet<>();
        // A null event clears the map: the current layer is replaced by an empty PoiLayer, posted
        // to the FX thread like the other layer swaps.
        if (eventRow == null) {
            Platform.runLater(() -> {
                PoiLayer newLayer = new PoiLayer();
                removeLayer(customLayer);
                customLayer = newLayer;
                addLayer(customLayer);
            });
            return;
        }
        // Only the first non-null record type is used; an event with none of them is logged,
        // leaves the user list empty, and the request is still sent.
        if (eventRow.getIndividualCall() != null) {
            us.add(eventRow.getIndividualCall().getSenderId());
            us.add(eventRow.getIndividualCall().getUserId());
        } else if (eventRow.getEmergencyCall() != null) {
            us.add(eventRow.getEmergencyCall().getSenderId());
        } else if (eventRow.getGroupCall() != null) {
            for (PTTSession item : eventRow.getGroupCall().getListeners()) {
                us.add(item.getUserId());
            }
        } else if (eventRow.getJournalRecord() != null) {
            us.add(eventRow.getJournalRecord().getUserId());
        } else {
            LOGGER.warning("Unknown type eventRow! id=" + eventRow.getId() + " : "
                    + eventRow.toString());
        }
        List<Integer> users = new ArrayList<>();
        users.addAll(us);
        // The query window runs from 24 hours (1000*60*60*24 ms) before the event start to one
        // minute after it, so a start at 10:00 asks for 10:00 the previous day through 10:01.
        DateRange dateRange = new DateRange(
                new Date(eventRow.getBeginDate().getTime() - 1000 * 60 * 60 * 24),
                new Date(eventRow.getBeginDate().getTime() + 1000 * 60)
        );
        // Requests page 1 with up to DEF_PER_PAGE positions; a failure is only logged and
        // processGpsData still runs, where a null value leads to the unable-to-find-position
        // popup.
        Globals.CONNECTION_MANAGER.getGpsData(serverId, users, dateRange, (value, exception) -> {
            LOGGER.info("GPSDATA: " + value);
            if (exception != null) {
                LOGGER.warning("GPS data request failed: " + exception);
            }
            processGpsData(value, users, eventRow);
        }, 1, UserDataModel.DEF_PER_PAGE);
    }

    private void processGpsData(String resultJSON, List<Integer> users, final EventRow eventRow) {
        // unpositioned starts as every requested user and loses each one that receives a fix;
        // points maps a user id to its best fix so far.
        List<Integer> unpositioned = new ArrayList<>();
        Map<Integer, NorvivexPoint> points = new HashMap<>();
        unpositioned.addAll(users);
        if (resultJSON != null) {
            // In org.json, getJSONArray throws if the reply has no positions array, and getDouble
            // or getInt throw for a missing lat, lon or user_id.
            JSONObject resultObject = new JSONObject(resultJSON);
            JSONArray jsonArray = resultObject.getJSONArray("positions");
            for (Object item : jsonArray) {
                if (item != null && item instanceof JSONObject) {
                    JSONObject position = (JSONObject) item;
                    double lattitude = position.getDouble("lat");
                    double longitude = position.getDouble("lon");
                    Integer userId = position.getInt("user_id");
                    String userName = Globals.WINDOW_MANAGER.getMainWindowController()
                            .getTimelineMapPanelController().getTimelinePanel().userNameById(userId);
                    NorvivexPoint existsPoint = points.get(userId);
                    Date createdAt = UserDataUtils.dateFromString(position.get("created_at")
                            .toString());
                    /**
                     * Если заданная дата и время события (eventRow.getBeginDate()) ближе к
                     * предыдущему (сохраненному уже existsPoint) значению, то оставляем предыдущее.
                     * Иначе заменяем новым значение.
                     */
                    if (existsPoint != null && Math.abs(eventRow.getBeginDate().getTime()
                            - existsPoint.getMoment()) <= Math.abs(eventRow.getBeginDate().getTime()
                                    - createdAt.getTime())) {
                        // Ties keep the stored fix. Example: event at 12:00, stored fix 11:58 (2
                        // min away), new fix 12:01 (1 min away); 2 > 1, so the new fix replaces
                        // it, while a new fix at 12:03 would be skipped.
                        continue;
                    }
                    // userId is an Integer, so remove deletes that value rather than the element
                    // at that index; removing an id already gone changes nothing.
                    unpositioned.remove(userId);
                    NorvivexPoint point = new NorvivexPoint(lattitude, longitude, userId, userName,
                            createdAt.getTime());
                    points.put(userId, point);
                }
            }
            // Display names of users with no fix, in the order they were requested.
            List<String> newItems = new ArrayList<>();
            for (int item: unpositioned) {
                String userName = Globals.WINDOW_MANAGER.getMainWindowController()
                            .getTimelineMapPanelController().getTimelinePanel().userNameById(item);
                newItems.add(userName);
            }
            // List and layer changes are posted to the JavaFX application thread, where JavaFX
            // expects edits to live scene-graph nodes.
            Platform.runLater(() -> {
                unknownList.getItems().clear();
                if (unpositioned.size() == 0) {
                    unknownList.getParent().setVisible(false);
                } else {
                    unknownList.getParent().setVisible(true);
                    // Sized so every row fits without scrolling, 24 px per row plus 2: three users
                    // give 3*24+2 = 74 px.
                    int listHeight = unpositioned.size() * 24 + 2;
                    unknownList.setMaxHeight(listHeight);
                    unknownList.setPrefHeight(listHeight);
                    unknownList.getItems().addAll(newItems);
                }
                removeLayer(customLayer);
                PoiLayer newLayer = new PoiLayer();
                for (NorvivexPoint point : points.values()) {
                    // Each pin is an 80x40 canvas with the pin image at its top-left corner and
                    // the user name drawn at (18, 35).
                    CanvasWithHint node = new CanvasWithHint(80.0, 40.0);
                    GraphicsContext graphicsContext2D = node.getGraphicsContext2D();
                    // More than 120000 ms (two minutes) between the fix and the event start, in
                    // either direction, gives the other pin and a hover hint with name,
                    // position_at text and fix time; closer fixes get no hint.
                    if (Math.abs(eventRow.getBeginDate().getTime() - point.getMoment()) > 120000) {
                        graphicsContext2D.drawImage(pinImageLastPosition, 0.0, 0.0);
                        node.setHint(point.userName + ", "
                                            + Globals.getStringString("position_at")
                                            + new Date(point.getMoment()));
                    } else {
                        graphicsContext2D.drawImage(pinImage, 0.0, 0.0);
                    }
                    graphicsContext2D.setStroke(new Color(0.0, 0.0, 0.0, 0.7));
                    graphicsContext2D.fillText(point.getUserName(), 18.0, 35.0);
                    // flyTo is issued for each point, so the view ends up moving toward whichever
                    // point the HashMap yields last.
                    flyTo(0.0, point, 0.7);
                    newLayer.addPoint(point, node);
                }
                customLayer = newLayer;
                addLayer(customLayer);
            });
        } else {
            // With no reply the layer is removed, customLayer is left null, and a message naming
            // the caller and the start time is shown.
            Platform.runLater(() -> {
                removeLayer(customLayer);
                customLayer = null;
                Message message = new Message();
                message.setText(String.format(
                            Globals.getStringString("e_unable_find_position"),
                            eventRow.getCallerName(),
                            eventRow.getBeginDate()));
                Popup popup = new MessagePopup(getScene().getWindow(), message);
                // Subtracting 150 and 30 from the window centre centres a popup of about 300 by 60
                // in the window.
                popup.show(
                        getScene().getWindow(),
                        getScene().getWindow().getX()
                                + getScene().getWindow().getWidth() / 2.0 - 150.0,
                        getScene().getWindow().getY()
                                + getScene().getWindow().getHeight() / 2.0 - 30.0
                );
            });
        }
    }

    /**
     * Builds the initial layer: a red circle of radius 7 at the device position when a
     * PositionService exists, otherwise an empty layer. If the service has no position yet, fixed
     * fallback coordinates are used. The listener moves the same mapPoint on each change, so the
     * marker follows the device without rebuilding the layer.
     */
    private PoiLayer positionLayer() {
        return Services.get(PositionService.class)
                .map(positionService -> {
                    ReadOnlyObjectProperty<Position> positionProperty = positionService.positionProperty();
                    Position position = positionProperty.get();
                    if (position == null) {
                        position = new Position(51.0, 4.0);
                    }
                    mapPoint = new MapPoint(position.getLatitude() , position.getLongitude());

                    LOGGER.log(Level.INFO, "Initial Position: " + position.getLatitude() + ", " + position.getLongitude());
                    PoiLayer answer = new PoiLayer();
                    answer.addPoint(mapPoint, new Circle(7.0, Color.RED));
                    positionProperty.addListener((e) -> {
                        Position pos = positionProperty.get();
                        LOGGER.log(Level.INFO, "New Position: " + pos.getLatitude() + ", " + pos.getLongitude());
                        mapPoint.update(pos.getLatitude(), pos.getLongitude());
                    });
                    return answer;
                })
                .orElseGet(() -> new PoiLayer());

    }

    class UserRec {
        int id;
        String name;
    }

    /**
     * MapPoint carrying the user id, display name and fix time in epoch milliseconds, which
     * processGpsData compares with the event start.
     */
    class NorvivexPoint extends MapPoint {

        private final String userName;
        private final int userId;
        private final long moment;

        public NorvivexPoint(double lat, double lon, int userId, String userName, long time) {
            super(lat, lon);
            this.userId = userId;
            this.userName = userName;
            this.moment = time;
        }

        public String getUserName() {
            return userName;
        }

        public int getUserId() {
            return userId;
        }

        public long getMoment() {
            return moment;
        }
    }

    /**
     * Canvas pin that can show a tooltip for three seconds when the mouse enters it.
     */
    class CanvasWithHint extends Canvas {

        private final Tooltip tooltip = new Tooltip();

        public CanvasWithHint(double width, double height) {
            super(width, height);
        }

        /**
         * Sets the text and installs the mouse-entered handler, replacing any earlier one; a
         * one-shot 3000 ms Timeline hides the tooltip, and a canvas that never gets a hint shows
         * nothing on hover.
         */
        public void setHint(String hint) {
            tooltip.setText(hint);
            setOnMouseEntered(e -> {
                tooltip.show(Globals.WINDOW_MANAGER.getMainWindowController(),
                                                            e.getScreenX(), e.getScreenY());
                Timeline timeline = new Timeline(new KeyFrame(
                        Duration.millis(3000),
                        ae -> tooltip.hide()));
                timeline.setCycleCount(1);
                timeline.play();
            });
        }

    }

}
