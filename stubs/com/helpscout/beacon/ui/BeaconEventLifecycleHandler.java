// Stand-in for Help Scout's Beacon SDK (a support-chat service; not served): tells the listeners when
// a BeaconActivity is created (opened) or destroyed (closed).
package com.helpscout.beacon.ui;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class BeaconEventLifecycleHandler implements Application.ActivityLifecycleCallbacks {
  private final BeaconOnOpenedListener onOpenedListener;
  private final BeaconOnClosedListener onClosedListener;

  public BeaconEventLifecycleHandler(BeaconOnOpenedListener onOpenedListener, BeaconOnClosedListener onClosedListener) {
    this.onOpenedListener = onOpenedListener;
    this.onClosedListener = onClosedListener;
  }

  @Override
  public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    if (activity instanceof BeaconActivity) {
      onOpenedListener.onOpened();
    }
  }

  @Override
  public void onActivityDestroyed(Activity activity) {
    if (activity instanceof BeaconActivity) {
      onClosedListener.onClosed();
    }
  }

  @Override
  public void onActivityStarted(Activity activity) {
  }

  @Override
  public void onActivityResumed(Activity activity) {
  }

  @Override
  public void onActivityPaused(Activity activity) {
  }

  @Override
  public void onActivityStopped(Activity activity) {
  }

  @Override
  public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
  }
}
