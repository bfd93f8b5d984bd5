package org.selrodor.android;

import org.godotengine.godot.plugin.GodotPluginRegistry;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Starts the host activity and takes the plug-in from Godot's registry, as a game script does. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
  ActivityController<GodotHostActivity> controller;
  GodotHostActivity host;
  Wa2Android plugin;

  @Before
  public void startHost() {
    controller = Robolectric.buildActivity(GodotHostActivity.class).create();
    host = controller.get();
    plugin = (Wa2Android) GodotPluginRegistry.getPluginRegistry().getPlugin("Wa2Android");
  }
}
