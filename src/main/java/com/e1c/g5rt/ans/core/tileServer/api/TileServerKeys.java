/*
 * Key names read from tile server object data, such as the deleted flag, the light and dark theme
 * entries and each theme's url.
 */
package com.e1c.g5rt.ans.core.tileServer.api;

public class TileServerKeys {
    public static final String DELETED = "deleted";
    public static final String NAME = "name";
    public static final String LIGHT = "light";
    public static final String DARK = "dark";
    public static final String PROJECTION = "projection";
    public static final String SERVICE = "service";
    public static final String URL = "url";
}
