/*
 * Sets a Parse object's creation time for tests by rebuilding its state and returning the same
 * object.
 */
package com.parse;

public class ParseAge {
    public static <T extends ParseObject> T at(T o, long createdAt) {
        o.setState(new ParseObject.State.Builder(o.getState()).createdAt(createdAt).build());
        return o;
    }
}
