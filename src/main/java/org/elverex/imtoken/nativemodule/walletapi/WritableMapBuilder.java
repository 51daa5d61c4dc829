/*
 * Fills a bridge map one entry at a time, picking the put method from each value's runtime type,
 * and toMap hands back that same map.
 */
package org.elverex.imtoken.nativemodule.walletapi;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

import org.elverex.imtoken.nativemodule.TokenNativeModuleHelper;

/** Builds the map that a module call resolves with, one entry at a time. */
public class WritableMapBuilder {

  /**
   * The map comes from the shared sArgumentMapper, so replacing that mapper changes the map type
   * every builder creates.
   */
  private final WritableMap map = TokenNativeModuleHelper.sArgumentMapper.createMap();

  public WritableMapBuilder put(String key, Object value) {
    if (value == null) {
      map.putNull(key);
    } else if (value instanceof String) {
      map.putString(key, (String) value);
    } else if (value instanceof Boolean) {
      map.putBoolean(key, (Boolean) value);
    } else if (value instanceof Integer) {
      map.putInt(key, (Integer) value);
    } else if (value instanceof Number) {
      map.putDouble(key, ((Number) value).doubleValue());
    } else if (value instanceof ReadableMap) {
      map.putMap(key, (ReadableMap) value);
    } else if (value instanceof ReadableArray) {
      map.putArray(key, (ReadableArray) value);
    } else {
      map.putString(key, value.toString());
    }
    return this;
  }

  public WritableMap toMap() {
    return map;
  }
}
