/*
 * Describes the built-in continents map as a MarkerMap with a fixed size, extent and EPSG:3857
 * projection, whose image lives in a blob whose ID the caller supplies. mapImg reads the image
 * text from a classpath resource, and the static predicates tell whether an ID is one of the two
 * reserved system map IDs.
 */
package com.e1c.g5rt.ans.core.storage.treesql.migration.systemMaps;

import com.e1c.g5rt.ans.core.common.types.markerMap.MarkerMap;
import com.e1c.g5rt.ans.core.common.types.markerMap.MarkerMapData;
import com.e1c.g5rt.ans.core.common.types.markerMap.MarkerMapExtent;
import com.e1c.g5rt.ans.core.common.types.markerMap.MarkerMapProjection;
import com.e1c.g5rt.ans.core.designtime.common.DisableProguard;
import com.fasterxml.jackson.annotation.JsonCreator;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import lombok.Lombok;

@DisableProguard
public class SystemWorldMap extends MarkerMap {
  final public static String ID = "SYSTEM_MAP_ID_1";
  final public static String ID_MAP_RUSSIA = "SYSTEM_MAP_ID_2";
  final public static String NAME = "Карта континентов";
  // ID=1 присвоен version, ID=2 присвоен базовой карте России
  private static final String VERSION = "SYSTEM_MAP_ID_1";

  @JsonCreator
  public SystemWorldMap(String blobId) {
    super(
        SystemWorldMap.NAME,
        SystemWorldMap.ID,
        "",
        "0",
        new MarkerMapData(
            810, 1009,
            new MarkerMapExtent(-169.1, -76.59, 190.09, 83.65),
            MarkerMapProjection.EPSG3857,
            blobId),
        SystemWorldMap.ID,
        SystemWorldMap.ID,
        null,
        null,
        null,
        null
    );
  }

  public static String mapImg() {
    try {
      // Only the first line of the resource is returned; if the resource is absent the stream is
      // null and the resulting exception surfaces here.
      return new BufferedReader(new InputStreamReader(SystemWorldMap.class.getResourceAsStream("/maps/systemMapId1.txt"))).readLine();
    }
    catch (Throwable throwable) {
      // sneakyThrow rethrows the checked or unchecked throwable as it is, so callers need no
      // throws clause.
      throw Lombok.sneakyThrow(throwable);
    }
  }

  public static boolean isOldSystemMapId(String id) {
    // The id must be non-null, since equals is called on it.
    return id.equals(ID_MAP_RUSSIA);
  }

  public static boolean isSystemWorldMapId(String id) {
    return id.equals(ID);
  }

  /**
   * True for either reserved ID, the world map's or the older Russia map's.
   */
  public static boolean isOneOfTheSystemMapId(String id) {
    return isOldSystemMapId(id) || isSystemWorldMapId(id);
  }
}
