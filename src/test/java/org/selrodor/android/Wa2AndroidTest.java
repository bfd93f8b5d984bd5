package org.selrodor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.PowerManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAudioManager;

/** The plug-in as Godot loads it from the manifest, driven through the host activity. */
public class Wa2AndroidTest extends HostTest {
  ShadowAudioManager audio;

  @Before
  public void takeAudio() {
    audio = shadowOf(host.getSystemService(AudioManager.class));
  }

  @Test
  public void godotLoadsThePluginFromTheManifest() {
    assertNotNull(plugin);
    assertEquals("Wa2Android", plugin.getPluginName());
    assertSame(host, host.getGodot().getActivity());
  }

  @Test
  public void buildLabelReadsTheAppsVersion() {
    assertEquals("0.5.1 \u00b7 Build 64", plugin.buildLabel());
  }

  @Test
  public void focusIsAskedOnResumeAndDroppedOnPause() {
    controller.start().resume();
    assertTrue(plugin.hasAudioFocus());
    assertNotNull(audio.getLastAudioFocusRequest());
    assertEquals(AudioManager.STREAM_MUSIC, host.getVolumeControlStream());
    controller.pause();
    assertNotNull(audio.getLastAbandonedAudioFocusRequest());
  }

  @Test
  public void deniedFocusIsAskedAgainOnTheNextResume() {
    audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
    controller.start().resume();
    assertFalse(plugin.hasAudioFocus());
    // Nothing was held, so pause abandons nothing.
    controller.pause();
    assertNull(audio.getLastAbandonedAudioFocusRequest());
    audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
    controller.resume();
    assertTrue(plugin.hasAudioFocus());
  }

  @Test
  public void focusLossIsFollowedUntilMixingDropsFocus() {
    controller.start().resume();
    AudioManager.OnAudioFocusChangeListener listener = audio.getLastAudioFocusRequest().listener;
    listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
    assertTrue(plugin.hasAudioFocus());
    listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
    assertFalse(plugin.hasAudioFocus());
    plugin.setMixOtherAudio(true);
    assertTrue(plugin.mixesOtherAudio());
    assertNotNull(audio.getLastAbandonedAudioFocusRequest());
    assertTrue(plugin.hasAudioFocus());
    // A late loss after abandoning is ignored.
    listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
    assertTrue(plugin.hasAudioFocus());
    // The setting persists: a new resume still mixes and asks for nothing.
    controller.pause();
    audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
    controller.resume();
    assertTrue(plugin.hasAudioFocus());
  }

  @Test
  public void resetForgetsTheMixSettingAndPdfPages() {
    controller.start().resume();
    plugin.setMixOtherAudio(true);
    host.getSharedPreferences("wa2-pdf", Context.MODE_PRIVATE).edit().putInt("a.pdf", 2).commit();
    // With mixing off again, focus is asked for anew, here in vain.
    audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
    assertTrue(plugin.resetProgressPreferences());
    assertFalse(plugin.mixesOtherAudio());
    assertTrue(host.getSharedPreferences("wa2-pdf", Context.MODE_PRIVATE).getAll().isEmpty());
    assertFalse(plugin.hasAudioFocus());
  }

  @Test
  public void powerSaveFollowsTheSystem() {
    assertFalse(plugin.isPowerSaveMode());
    shadowOf(host.getSystemService(PowerManager.class)).setIsPowerSaveMode(true);
    assertTrue(plugin.isPowerSaveMode());
  }
}
