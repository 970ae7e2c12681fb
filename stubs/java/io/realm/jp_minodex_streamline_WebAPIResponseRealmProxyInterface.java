/*
 * Stand-in for the interface Realm's annotation processor generates for WebAPIResponse (see
 * Realm.java): the processor can't run here. Written from WebAPIResponse's accessors.
 */
package io.realm;

import java.util.Date;

/**
 * The accessors of WebAPIResponse's stored fields.
 */
public interface jp_minodex_streamline_WebAPIResponseRealmProxyInterface {

    String realmGet$URLString();

    String realmGet$base64String();

    Date realmGet$createdAt();

    String realmGet$primaryKey();

    Integer realmGet$type();

    Date realmGet$updatedAt();

    Integer realmGet$version();

    void realmSet$URLString(String urlString);

    void realmSet$base64String(String base64String);

    void realmSet$createdAt(Date createdAt);

    void realmSet$primaryKey(String primaryKey);

    void realmSet$type(Integer type);

    void realmSet$updatedAt(Date updatedAt);

    void realmSet$version(Integer version);
}
