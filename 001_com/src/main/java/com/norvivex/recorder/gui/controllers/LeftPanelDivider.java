package com.norvivex.recorder.gui.controllers;

import com.norvivex.recorder.settings.SettingsManager;
import com.norvivex.recorder.settings.UserListWidthSettings;

import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;

/**
 * Mounts a panel as the left side of a {@link BorderPane} together with a thin
 * grip laid over its right edge, making the panel resizable by its users.
 * <ul>
 * <li>drag the grip to resize the panel;</li>
 * <li>double-click the grip to give the panel back its computed width.</li>
 * </ul>
 * <p>
 * The width is kept between {@link #LEAST_WIDTH} and a {@link #MOST_SHARE}
 * share of the host's width, on every drag as well as on every resize of the
 * host.
 * <p>
 * The chosen width persists through a {@link WidthStore}
 * ({@link UserListWidthSettings} adapted by {@link #settingsStore}).
 */
public final class LeftPanelDivider
{
    /** Narrowest width the panel can be given. */
    static final double LEAST_WIDTH = 280;

    /** Share of the host's width the panel is confined to at the most. */
    static final double MOST_SHARE = 0.5d;

    /** Part of the grip's width lying inside the holder. */
    static final double GRIP_INSIDE = 3d;

    /** How far the grip sticks out of its {@link #holder holder}. */
    static final double GRIP_OVERHANG = 5d;

    /**
     * Its width is the base for the upper bound in within(); every change of it re-applies the
     * width.
     */
    private final BorderPane host;

    private final StackPane holder;
    private final Region grip = new Region();
    private final WidthStore store;

    /** Width the user has chosen, <code>-1</code> for the computed width. */
    private double chosen;

    /**
     * Set on press only when the primary button is down, so drags with other buttons are ignored.
     */
    private boolean dragging;
    /**
     * Becomes true on the first drag step, so a plain click or double-click never saves a width.
     */
    private boolean moved;
    private double dragStartScreenX;
    private double dragStartWidth;

    /**
     * Where the chosen width lives between launches.
     *
     * @see #settingsStore(SettingsManager)
     */
    public interface WidthStore
    {
        /**
         * @return saved width in pixels; anything below
         * {@link LeftPanelDivider#LEAST_WIDTH} means no width has been chosen
         */
        double load();
        void save(double widthPx);
    }

    /**
     * @param host the container whose left side the panel is mounted into
     * @param panel the panel itself
     * @param store where the chosen width is loaded from and saved to
     * @see #settingsStore(SettingsManager)
     * @see #grip()
     */
    public LeftPanelDivider(BorderPane host, Region panel, WidthStore store)
    {
        this.host = host;
        this.store = store;

        grip.getStyleClass().add("leftPanelGrip");
        grip.setFocusTraversable(false);
        grip.setCursor(Cursor.H_RESIZE);
        // Fixed at 8 pixels, of which 5 stick out past the holder's right edge.
        grip.setMinWidth(GRIP_INSIDE + GRIP_OVERHANG);
        grip.setPrefWidth(GRIP_INSIDE + GRIP_OVERHANG);
        grip.setMaxWidth(GRIP_INSIDE + GRIP_OVERHANG);
        //Part of the grip reaches past the panel's edge, so it is easy to find.
        grip.setTranslateX(GRIP_OVERHANG);

        // The panel and the grip sandwiched in a holder, so the panel keeps
        // its size however far the grip sticks.
        holder = new StackPane(panel, grip);
        // Keeps the grip on the holder's right edge, whatever the panel's width.
        StackPane.setAlignment(grip, Pos.CENTER_RIGHT);
        //The grip is to take clicks even where it pokes past the holder's edge.
        holder.setViewOrder(-1d);

        double saved = store.load();
        // A stored value below 280, including -1 or 0, falls back to the computed width.
        chosen = saved >= LEAST_WIDTH ? saved : -1d;
        apply();
        host.setLeft(holder);
        // Re-clamps on every host resize without changing chosen, so narrowing and then widening
        // the host gives back the user's width.
        host.widthProperty().addListener((observable, oldWidth, newWidth) -> apply());

        grip.setOnMousePressed(e ->
        {
            dragging = e.isPrimaryButtonDown();
            moved = false;
            if (dragging)
            {
                dragStartScreenX = e.getScreenX();
                // Starts from the width the holder has now, not from chosen, so a drag from the
                // computed width begins where the panel actually is.
                dragStartWidth = holder.getWidth();
            }
            e.consume();
        });
        grip.setOnMouseDragged(e ->
        {
            if (dragging && e.isPrimaryButtonDown())
            {
                // Screen coordinates stay put while the grip moves with the panel. Example: start
                // width 300, pressed at x 500, dragged to x 620 gives 420; in an 800-pixel host
                // this is cut to 400.
                chosen = within(dragStartWidth + e.getScreenX() - dragStartScreenX);
                moved = true;
                apply();
            }
            e.consume();
        });
        grip.setOnMouseReleased(e ->
        {
            if (dragging && moved)
            {
                // Saves once per finished drag, not on every step.
                store.save(chosen);
            }
            dragging = false;
            e.consume();
        });
        grip.setOnMouseClicked(e ->
        {
            if (e.getButton() == MouseButton.PRIMARY && e.getClickCount() == 2)
            {
                chosen = -1d;
                apply();
                // Saves -1, which load() reports as below LEAST_WIDTH, so the computed width is
                // used next launch too.
                store.save(chosen);
            }
            e.consume();
        });
    }

    /**
     * @return {@link WidthStore} backed by {@link UserListWidthSettings}
     * of the given settings
     */
    public static WidthStore settingsStore(SettingsManager settings)
    {
        return new WidthStore()
        {
            @Override
            public double load()
            {
                return UserListWidthSettings.widthOf(settings.getSettings(UserListWidthSettings.class).getValue());
            }

            @Override
            public void save(double widthPx)
            {
                settings.getSettings(UserListWidthSettings.class).setValue(UserListWidthSettings.valueOf(widthPx));
                // Runs once per finished drag or double-click.
                settings.save();
            }
        };
    }

    //region accessors

    /** @return what the panel is mounted into as the {@link BorderPane}'s left */
    Region holder()
    {
        return holder;
    }

    /** @return the grip the gestures are grabbed with */
    Region grip()
    {
        return grip;
    }

    //endregion

    //region internals

    /**
     * Puts {@link #chosen}, clamped by {@link #within}, on the holder, or lets
     * the holder take its computed width when no width is chosen.
     */
    private void apply()
    {
        // Catches the -1 sentinel for no chosen width.
        if (chosen < 1d)
        {
            holder.setPrefWidth(Region.USE_COMPUTED_SIZE);
            // Max is reset along with pref, else the last chosen width would still cap the
            // computed one.
            holder.setMaxWidth(Region.USE_COMPUTED_SIZE);
        }
        else
        {
            double width = within(chosen);
            // Pref and max are set alike, so the holder takes exactly this width.
            holder.setPrefWidth(width);
            holder.setMaxWidth(width);
        }
    }

    /**
     * @return <code>width</code> clamped between {@link #LEAST_WIDTH} and
     * {@link #MOST_SHARE its share} of the host's width; {@link #LEAST_WIDTH}
     * wins where the share is narrower
     */
    private double within(double width)
    {
        // Before the first layout the host is 0 wide, so only LEAST_WIDTH applies. In a 500-pixel
        // host the share is 250, so the bound becomes 280.
        double most = host.getWidth() > 0d
            ? Math.max(LEAST_WIDTH, MOST_SHARE * host.getWidth())
            : Double.MAX_VALUE;
        return Math.max(LEAST_WIDTH, Math.min(width, most));
    }

    //endregion
}
