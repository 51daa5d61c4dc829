// Stand-in for Help Scout's Beacon SDK (a support-chat service; not served): the screen of the
// support chat, started by open().
package com.helpscout.beacon.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class BeaconActivity extends Activity {
  public static void open(Context context) {
    context.startActivity(new Intent(context, BeaconActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
  }
}
