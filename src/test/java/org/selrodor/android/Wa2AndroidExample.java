package org.selrodor.android;

import org.godotengine.godot.plugin.GodotPluginRegistry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start: the host brings Godot up, and a game script's calls reach the plug-in by its name. */
@RunWith(RobolectricTestRunner.class)
public class Wa2AndroidExample {
  @Test
  public void run() {
    Robolectric.buildActivity(GodotHostActivity.class).setup();
    Wa2Android plugin =
        (Wa2Android) GodotPluginRegistry.getPluginRegistry().getPlugin("Wa2Android");
    System.out.println("buildLabel: " + plugin.buildLabel());
    System.out.println("hasAudioFocus: " + plugin.hasAudioFocus());
  }
}
