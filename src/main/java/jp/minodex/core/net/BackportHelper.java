/*
 * Declares an empty, final class with no members in this package.
 */
package jp.minodex.core.net;

public final class BackportHelper {
}
