package jp.minodex.oita.list;

import android.view.View;

/**
 * Tree node of the list. The parent is fixed at construction and a null parent makes this a root.
 * Every node starts closed.
 */
public class WaterLevelObservatoryItem implements WaterLevelObservatoryItemState {
    private WaterLevelObservatoryCell view;
    private Object data;
    private boolean isOpened = false;
    private WaterLevelObservatoryItem parent;

    /**
     * Constructor
     *
     * @param data : cell data.
     * @param parent : the cell data of parent. Null if the cell does not have a parent.
     * @param view : cell view generator.
     */
    public WaterLevelObservatoryItem(Object data, WaterLevelObservatoryItem parent, WaterLevelObservatoryCell view) {
        this.data = data;
        this.parent = parent;
        this.view = view;
    }

    /**
     * Gets the cell's data.
     *
     * @return cell data.
     */
    @Override
    public Object getData() {
        return this.data;
    }

    /**
     * Gets the cell is opened or not.
     *
     * @return If true, it is opened.
     */
    @Override
    public boolean isOpened() {
        return this.isOpened;
    }

    /**
     * Gets the state of parent item.
     *
     * @return parent state.
     */
    @Override
    public WaterLevelObservatoryItemState getParent() {
        return this.parent;
    }

    /**
     * Gets the view of cell.
     *
     * @return cell view.
     */
    @Override
    public View getView() {
        // Passes itself so one generator can serve many items. A new view is produced on each
        // call.
        return this.view.getView(this);
    }

    /**
     * Toggle the cell state.
     * If the cell is open, close it.
     * If it is close, open it.
     */
    @Override
    public void toggle() {
        // Flips only this node's flag. The adapter closes the visible children and rebuilds the
        // rows.
        this.isOpened = !this.isOpened;
    }

    /**
     * Close the cell.
     */
    @Override
    public void close() { this.isOpened = false; }
}
