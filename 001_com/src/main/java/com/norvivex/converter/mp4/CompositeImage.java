/*
 * Keeps the latest picture of each source and tiles them into one fixed-size canvas, one cell per
 * visible source in a near-square grid. consume stores a frame and its time, marks the source as
 * changed, and asks for a full redraw when a source is new or its frame size changes. render then
 * either paints every cell on a new canvas or repaints only the changed cells on the canvas it
 * returned last. consume and render share this state under the object's lock, and release drops
 * all of it.
 */
package com.norvivex.converter.mp4;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;

import javafx.util.Pair;

import org.imgscalr.Scalr;

public class CompositeImage {

    /**
     * In PTV mode a source is visible only while its last frame is at most this many milliseconds
     * older than the render time.
     */
    private static final long ACTIVE_WINDOW_MS = 400L;
    private static final Logger LOGGER = Logger.getLogger(CompositeImage.class.getName());

    private final int outputWidth;
    private final int outputHeight;
    private final boolean isPtv;

    /**
     * A TreeMap, so sources iterate in ascending SSRC order and each keeps its cell position while
     * the visible set stays the same.
     */
    private Map<Long, BufferedImage> images = new TreeMap<>();
    /**
     * True from the arrival of a new frame until it has been drawn; a partial redraw skips sources
     * that are false or absent.
     */
    private Map<Long, Boolean> changeStatuses = new HashMap<>();

    private Map<Long, Pair<Integer, Integer>> frameSizes = new HashMap<>();
    private Map<Long, Long> lastFrameTsMs = new HashMap<>();
    private List<Long> renderedSsrcs = new ArrayList<>();
    private boolean needFullRerender = false;
    private BufferedImage prevRender;
    private BufferedImage blankCanvas;

    public CompositeImage(int outputWidth, int outputHeight, boolean isPtv) {
        this.isPtv = isPtv;
        this.outputHeight = outputHeight;
        this.outputWidth = outputWidth;
    }

    private static BufferedImage scaleImage(BufferedImage original, int width, int height) {
        // Scalr keeps the aspect ratio. Images wider than the tile's aspect ratio are fitted to the
        // tile width; others to the height.
        Scalr.Mode mode = ((long) original.getWidth() * height > (long) width * original.getHeight()) ? Scalr.Mode.FIT_TO_WIDTH : Scalr.Mode.FIT_TO_HEIGHT;
        // The ratios are cross-multiplied in long so that large sizes cannot overflow int; a
        // 640x480 frame in a 426x360 cell gives 230400 > 204480, so it is fitted to the width,
        // about 426x320.
        return Scalr.resize(original, Scalr.Method.AUTOMATIC, mode, width, height);
    }

    public synchronized void consume(long ssrc, BufferedImage img, long tsMs) {
        lastFrameTsMs.put(ssrc, tsMs);
        if (!images.containsKey(ssrc)) {
            // A new source changes the grid, so every cell must be repainted.
            needFullRerender = true;
        }
        images.put(ssrc, img);
        changeStatuses.put(ssrc, true);
        if (frameSizes.containsKey(ssrc)) {
            Pair<Integer, Integer> sizePair = frameSizes.get(ssrc);
            // A size change forces a full redraw because a smaller, centred picture would leave
            // the edges of the older, larger one showing in its cell.
            if (sizePair.getKey() != img.getWidth() || sizePair.getValue() != img.getHeight()) {
                onFrameSizeChange(ssrc, img);
            }
        } else {
            onFrameSizeChange(ssrc, img);
        }
    }

    public synchronized BufferedImage render(long tsMs) {
        List<Long> visible = visibleSsrcs(tsMs);
        // List equality also compares order, so any change in which sources show, or in their
        // order, rebuilds the whole layout.
        if (!visible.equals(renderedSsrcs)) {
            renderedSsrcs = visible;
            needFullRerender = true;
        }
        if (visible.isEmpty()) {
            // The cached blank canvas is returned, and prevRender stays as it was for the next
            // non-empty render.
            return getBlankCanvas();
        }

        // Five sources give ceil(sqrt 5) = 3 columns and ceil(5/3) = 2 rows; on 1280x720 each cell
        // is 426x360, and the two spare pixels at the right edge stay black.
        Pair<Integer, Integer> grid = gridShape(visible.size());
        int columns = grid.getKey();
        int rows = grid.getValue();
        int frameWidth = outputWidth / columns;
        int frameHeight = outputHeight / rows;
        boolean redrawAll = needFullRerender || prevRender == null;
        // A partial redraw paints onto the very image returned by the previous call, so a caller
        // still holding it sees it change.
        BufferedImage canvas = redrawAll
                ? new BufferedImage(outputWidth, outputHeight, BufferedImage.TYPE_3BYTE_BGR)
                : prevRender;
        if (redrawAll) {
            needFullRerender = false;
        }
        Graphics g = canvas.getGraphics();
        try {
            for (int i = 0; i < visible.size(); i++) {
                Long ssrc = visible.get(i);
                if (!redrawAll && !Boolean.TRUE.equals(changeStatuses.get(ssrc))) {
                    continue;
                }
                try {
                    BufferedImage img = scaleImage(images.get(ssrc), frameWidth, frameHeight);
                    // Cell i sits in column i % columns and row i / columns, and the scaled
                    // picture is centred in it; i = 4 with 3 columns lands in column 1, row 1.
                    int startX = (i % columns * frameWidth) + ((frameWidth - img.getWidth()) / 2);
                    int startY = (i / columns * frameHeight) + ((frameHeight - img.getHeight()) / 2);
                    g.drawImage(img, startX, startY, null);
                    // The flag is cleared only after a successful draw, so a source whose draw
                    // failed is tried again on the next render.
                    changeStatuses.put(ssrc, false);
                } catch (RuntimeException e) {
                    LOGGER.warning(String.format("Frame of source %d was not composed: %s", ssrc, e));
                }
            }
        } finally {
            g.dispose();
        }
        prevRender = canvas;
        return canvas;
    }

    private List<Long> visibleSsrcs(long tsMs) {
        List<Long> visible = new ArrayList<>();
        for (Map.Entry<Long, BufferedImage> entry : images.entrySet()) {
            if (!isPtv) {
                visible.add(entry.getKey());
                continue;
            }
            Long lastTs = lastFrameTsMs.get(entry.getKey());
            // A source with no recorded time, or one older than the window, is left out; at tsMs
            // 1000, a last frame at 500 is hidden.
            if (lastTs != null && tsMs - lastTs <= ACTIVE_WINDOW_MS) {
                visible.add(entry.getKey());
            }
        }
        return visible;
    }

    private Pair<Integer, Integer> gridShape(int count) {
        int columns = Math.max(1, (int) Math.ceil(Math.sqrt(count)));
        int rows = Math.max(1, (int) Math.ceil((double) count / columns));
        return new Pair<>(columns, rows);
    }

    private void onFrameSizeChange(long ssrc, BufferedImage img) {
        frameSizes.put(ssrc, new Pair<>(img.getWidth(), img.getHeight()));
        needFullRerender = true;
    }

    private BufferedImage getBlankCanvas() {
        if (blankCanvas == null) {
            blankCanvas = new BufferedImage(outputWidth, outputHeight, BufferedImage.TYPE_3BYTE_BGR);
        }
        return blankCanvas;
    }

    @SuppressWarnings("WeakerAccess")
    public BufferedImage getEmptyFrame() {
        return new BufferedImage(outputWidth, outputHeight, BufferedImage.TYPE_3BYTE_BGR);
    }

    /**
     * Call this only after the last consume or render, because it sets the maps to null.
     */
    public void release() {
        if (images != null) {
            images.clear();
            images = null;
        }
        if (changeStatuses != null) {
            changeStatuses.clear();
            changeStatuses = null;
        }
        if (lastFrameTsMs != null) {
            lastFrameTsMs.clear();
            lastFrameTsMs = null;
        }
        if (frameSizes != null) {
            frameSizes.clear();
            frameSizes = null;
            prevRender = null;
            blankCanvas = null;
        }
    }
}
