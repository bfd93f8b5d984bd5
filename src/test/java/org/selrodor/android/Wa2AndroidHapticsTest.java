package org.selrodor.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.input.InputManager;
import android.hardware.input.InputManagerGlobal;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.InputDevice;

import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowVibrator;

/** Job 5: story haptics on the phone, a named gamepad or the only gamepad. */
public class Wa2AndroidHapticsTest extends HostTest {
  static final int[] DURATIONS = {100, 50, 50, 200};
  static final int[] AMPLITUDES = {0, 255, 128, 0};
  static final List<VibrationEffect> WAVEFORM =
      Collections.singletonList(
          VibrationEffect.createWaveform(new long[] {100, 50, 50, 200}, AMPLITUDES, -1));
  ShadowVibrator phone;

  @Before
  public void resume() {
    controller.start().resume();
    phone = shadowOf(host.getSystemService(Vibrator.class));
    phone.setHasAmplitudeControl(true);
  }

  void addGamepad(int id, String name) {
    shadowOf(host.getSystemService(InputManager.class))
        .addInputDevice(
            new InputDevice.Builder()
                .setId(id)
                .setName(name)
                .setSources(InputDevice.SOURCE_GAMEPAD)
                .setHasVibrator(true)
                .build());
  }

  static List<VibrationEffect> played(int id) {
    return Shadow.<ShadowGamepadVibrators>extract(InputManagerGlobal.getInstance()).played(id);
  }

  @Test
  public void thePhonePlaysTheWaveformOnce() {
    plugin.playStoryHaptic(DURATIONS, AMPLITUDES, "", false);
    assertArrayEquals(new long[] {100, 50, 50, 200}, phone.getPattern());
    assertEquals(-1, phone.getRepeat());
    controller.pause();
    assertTrue(phone.isCancelled());
  }

  @Test
  public void withoutAmplitudeControlTheOnOffPatternPlays() {
    phone.setHasAmplitudeControl(false);
    plugin.playStoryHaptic(DURATIONS, AMPLITUDES, "", false);
    assertArrayEquals(new long[] {100, 100, 200}, phone.getPattern());
  }

  @Test
  public void gamepadsAreChosenByNameOrAsTheOnlyOne() {
    addGamepad(7, "Pad A");
    plugin.playStoryHaptic(DURATIONS, AMPLITUDES, "Another pad", true);
    assertEquals(WAVEFORM, played(7));
    addGamepad(8, "Pad B");
    plugin.playStoryHaptic(DURATIONS, AMPLITUDES, "pad b", true);
    assertEquals(WAVEFORM, played(8));
    assertEquals(1, played(7).size());
    assertNull(phone.getPattern());
  }

  @Test
  public void withTwoGamepadsAndNoMatchOnlyThePhoneMayPlay() {
    addGamepad(7, "Pad A");
    addGamepad(8, "Pad B");
    plugin.playStoryHaptic(DURATIONS, AMPLITUDES, "Pad C", true);
    assertNull(phone.getPattern());
    plugin.playStoryHaptic(DURATIONS, AMPLITUDES, "Pad C", false);
    assertArrayEquals(new long[] {100, 50, 50, 200}, phone.getPattern());
    assertTrue(played(7).isEmpty());
    assertTrue(played(8).isEmpty());
  }

  @Test
  public void badArraysPlayNothing() {
    plugin.playStoryHaptic(new int[] {100, 50}, new int[] {255}, "", false);
    plugin.playStoryHaptic(new int[0], new int[0], "", false);
    assertNull(phone.getPattern());
    assertFalse(phone.isVibrating());
  }
}
