/*
 * Stand-in for the RootEncoder library (com.pedro.*), written from the Belnelia app's calls;
 * not the real library. Only the members the app uses.
 */
package com.pedro.library.generic;

import com.pedro.encoder.input.gl.render.filters.BaseFilterRender;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Preview/encoder GL settings and the filter chain, kept as plain state (nothing is rendered here). */
public class GlInterface {
    private final List<BaseFilterRender> filters = new CopyOnWriteArrayList<>();
    private boolean autoHandleOrientation, portrait;
    private int cameraOrientation, previewWidth, previewHeight;

    public void setAutoHandleOrientation(boolean auto) { autoHandleOrientation = auto; }
    public void setCameraOrientation(int orientation) { cameraOrientation = orientation; }
    public void setIsPortrait(boolean isPortrait) { portrait = isPortrait; }
    public void setPreviewResolution(int width, int height) { previewWidth = width; previewHeight = height; }
    public void addFilter(BaseFilterRender filter) { filters.add(filter); }
    public void removeFilter(BaseFilterRender filter) { filters.remove(filter); }
}
