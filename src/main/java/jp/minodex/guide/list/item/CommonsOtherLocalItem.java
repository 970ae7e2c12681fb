/*
 * Holds the Local for one row of the list of other local governments; it is null until setLocal is
 * called.
 */
package jp.minodex.guide.list.item;

import jp.minodex.core.json.commons.Local;

/**
 * One row of the list of other local governments: a local.
 */
public class CommonsOtherLocalItem {
    private Local local;

    public Local getLocal() {
        return this.local;
    }

    public void setLocal(Local local) {
        this.local = local;
    }
}
