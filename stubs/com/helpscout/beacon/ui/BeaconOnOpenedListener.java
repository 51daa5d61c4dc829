// Stand-in for Help Scout's Beacon SDK (a support-chat service; not served).
package com.helpscout.beacon.ui;

public abstract class BeaconOnOpenedListener {
  public abstract void onOpened();
}
