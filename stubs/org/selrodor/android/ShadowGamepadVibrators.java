package org.selrodor.android;

import android.hardware.input.InputManagerGlobal;
import android.os.IBinder;
import android.os.VibrationEffect;
import android.util.SparseArray;
import android.view.InputDevice;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputManagerGlobal;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for gamepads' vibrators: each attached input device that says it has a vibrator gets
 * one, through Android's own input-device vibrator, and what it plays is recorded per device.
 */
@Implements(value = InputManagerGlobal.class, isInAndroidSdk = false)
public class ShadowGamepadVibrators extends ShadowInputManagerGlobal {
  private final SparseArray<List<VibrationEffect>> played = new SparseArray<>();

  @Implementation
  protected int[] getVibratorIds(int deviceId) {
    InputDevice device = InputDevice.getDevice(deviceId);
    boolean vibrates = device != null && ReflectionHelpers.<Boolean>getField(device, "mHasVibrator");
    return vibrates ? new int[] {0} : new int[0];
  }

  @Implementation
  protected void vibrate(int deviceId, VibrationEffect effect, IBinder token) {
    played(deviceId).add(effect);
  }

  /** What the device's vibrator has played, oldest first. */
  public List<VibrationEffect> played(int deviceId) {
    List<VibrationEffect> effects = played.get(deviceId);
    if (effects == null) played.put(deviceId, effects = new ArrayList<>());
    return effects;
  }
}
