// Stand-in for Help Scout's Beacon SDK (a support-chat service; not served): keeps the beacon id,
// the docs override, the logged-in user and the attributes that the app gives it.
package com.helpscout.beacon;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Beacon {
  private static String beaconId;
  private static boolean overrideDocsEnabled;
  private static String email;
  private static String name;
  private static final Map<String, String> attributes = new LinkedHashMap<>();

  public static void setOverrideDocsEnabled(boolean enabled) {
    overrideDocsEnabled = enabled;
  }

  public static void login(String email) {
    login(email, null);
  }

  public static void login(String email, String name) {
    Beacon.email = email;
    Beacon.name = name;
  }

  public static void addAttributeWithKey(String key, String value) {
    attributes.put(key, value);
  }

  public static String getBeaconId() {
    return beaconId;
  }

  public static boolean getOverrideDocsEnabled() {
    return overrideDocsEnabled;
  }

  public static String getEmail() {
    return email;
  }

  public static String getName() {
    return name;
  }

  public static Map<String, String> getAttributes() {
    return attributes;
  }

  public static class Builder {
    private String id;

    public Builder withBeaconId(String id) {
      this.id = id;
      return this;
    }

    public void build() {
      beaconId = id;
    }
  }
}
