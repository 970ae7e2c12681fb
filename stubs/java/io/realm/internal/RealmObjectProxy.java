/*
 * Stand-in for Realm's RealmObjectProxy (see io/realm/Realm.java): the real proxies come from
 * Realm's Gradle transformer, which can't run here. No class implements it: stored objects are the
 * models themselves.
 */
package io.realm.internal;

/**
 * Implemented by generated proxy classes, of which there are none here.
 */
public interface RealmObjectProxy {

    /**
     * Realm's interface also declares realm$getProxyState.
     */
    void realm$injectObjectContext();
}
