// Stand-in for Walle's channel reader (not served): reads the channel that a build wrote into the
// APK signing block of the app's APK, as a JSON value {"channel": ...} under the block id 0x71777777.
package com.meituan.android.walle;

import android.content.Context;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class WalleChannelReader {
  private static final int CHANNEL_BLOCK_ID = 0x71777777;
  private static final int EOCD_SIGNATURE = 0x06054b50;

  /** The channel, or null where the APK has none (or is no signed APK). */
  public static String getChannel(Context context) {
    try (RandomAccessFile apk = new RandomAccessFile(context.getApplicationInfo().sourceDir, "r")) {
      byte[] bytes = new byte[(int) apk.length()];
      apk.readFully(bytes);
      ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
      int eocd = bytes.length - 22;
      while (eocd >= 0 && buffer.getInt(eocd) != EOCD_SIGNATURE) {
        eocd--;
      }
      if (eocd < 0) {
        return null;
      }
      int centralDirectory = buffer.getInt(eocd + 16);
      if (centralDirectory < 24 || !new String(bytes, centralDirectory - 16, 16, StandardCharsets.US_ASCII).equals("APK Sig Block 42")) {
        return null;
      }
      long blockSize = buffer.getLong(centralDirectory - 24);
      int pair = (int) (centralDirectory - blockSize);
      while (pair < centralDirectory - 24) {
        long length = buffer.getLong(pair);
        if (buffer.getInt(pair + 8) == CHANNEL_BLOCK_ID) {
          String value = new String(bytes, pair + 12, (int) length - 4, StandardCharsets.UTF_8);
          return new JSONObject(value).optString("channel", null);
        }
        pair += 8 + (int) length;
      }
      return null;
    } catch (Exception e) {
      return null;
    }
  }
}
