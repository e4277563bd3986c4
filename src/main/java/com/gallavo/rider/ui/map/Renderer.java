/*
 * Contract for a map layer: draw, clear, and report or set focus.
 */
package com.gallavo.rider.ui.map;

public interface Renderer {
    public void render ();
    public void clear ();
    public boolean hasFocus ();
    public void setFocus (boolean focus);
}
