/*
 * Exposes an item's data, parent link, view and open state, which callers toggle or close.
 */
package jp.minodex.oita.list;

import android.view.View;

public interface WaterLevelObservatoryItemState {
    public Object getData();
    public boolean isOpened();
    public WaterLevelObservatoryItemState getParent();
    public View getView();
    public void toggle();
    public void close();
}
