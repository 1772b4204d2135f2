package com.gluonhq.maps;

import com.gluonhq.impl.maps.BaseMap;

import javafx.scene.Parent;

/**
 * The MapLayer is a special group that handles in the layoutChildren some updates that are
 * done outside this layer that compromises the rendering state of the layer.
 *
 */
public class MapLayer extends Parent {
    
    protected BaseMap baseMap;
    private boolean dirty = false;
    
    /**
     * Sets a reference of the BaseMap in the MapLayer and initialiazes it.
     * @param baseMap the instance of a BaseMap
     */
    final void setBaseMap(BaseMap baseMap) {
        this.baseMap = baseMap;
        // Runs after baseMap is assigned, so an initialize override can already use baseMap.
        initialize();
    }
    
    /**
     * Initialization block that can be implemented in custom MapLayers. This sets 
     * the base context that is required to make actions once the BaseMap is set
     * in the MapLayer.
     */
    protected void initialize() {
        // nothing
    }
    
    /**
     * Marks the MapLayer as "dirty" and calls a requestLayout to make updates on certain
     * methods in the MapLayer.
     */
    protected void markDirty() {
        dirty = true;
        requestLayout();
    }

    @Override
    protected void layoutChildren() {
        // layoutLayer runs only once markDirty has set the flag. Ordinary layout passes from the
        // parent skip it, and nothing shown here clears the flag.
        if (dirty) {
            layoutLayer();
        }
    }
    
    protected void layoutLayer() {
        // default implementation is empty
    }
}
