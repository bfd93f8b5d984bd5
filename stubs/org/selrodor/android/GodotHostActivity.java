package org.selrodor.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.godotengine.godot.Godot;
import org.godotengine.godot.GodotHost;
import org.godotengine.godot.plugin.GodotPluginRegistry;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for Godot's own activity, which starts the native engine and cannot run here. It creates
 * Godot's real {@link Godot}, whose plug-in registry reads the app's manifest and constructs the
 * plug-ins, and forwards the lifecycle calls that Godot hands on to them.
 */
public class GodotHostActivity extends Activity implements GodotHost {
  private Godot godot;

  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    godot = new Godot(this);
    // Godot keeps one registry a process, and each Robolectric test is a fresh app in one JVM.
    ReflectionHelpers.setStaticField(GodotPluginRegistry.class, "instance", null);
    godot.onCreate(this);
  }

  @Override
  protected void onResume() {
    super.onResume();
    godot.onResume(this);
  }

  @Override
  protected void onPause() {
    godot.onPause(this);
    super.onPause();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    godot.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public Activity getActivity() {
    return this;
  }

  @Override
  public Godot getGodot() {
    return godot;
  }
}
