/*
 * Holds the Commons for one row of the further-information list; it is null until setCommons is
 * called.
 */
package jp.minodex.guide.list.item;

import jp.minodex.core.json.commons.Commons;

/**
 * One row of the list of further disaster information: a commons.
 */
public class CommonsMoreItem {
    private Commons commons;

    public Commons getCommons() {
        return this.commons;
    }

    public void setCommons(Commons commons) {
        this.commons = commons;
    }
}
