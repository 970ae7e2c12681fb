/*
 * Builds the row view shown for a given list item.
 */
package jp.minodex.oita.list;

import android.view.View;

public interface WaterLevelObservatoryCell {
    public View getView(WaterLevelObservatoryItem item);
}
