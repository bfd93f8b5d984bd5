package org.selrodor.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowStatFs;

/** Jobs 8-11: the picker's answer reaches the plug-in through Godot, which copies on its worker. */
public class Wa2AndroidFilesTest extends HostTest {
  static final String AUTHORITY = "org.selrodor.test.documents";
  File files;
  File picked;

  @Before
  public void provideDocuments() {
    ProviderInfo info = new ProviderInfo();
    info.authority = AUTHORITY;
    info.exported = true;
    info.grantUriPermissions = true;
    info.readPermission = info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
    Robolectric.buildContentProvider(LocalDocumentsProvider.class).create(info);
    files = host.getFilesDir();
    picked = new File(host.getCacheDir(), "picked");
    picked.mkdirs();
    ShadowStatFs.registerStats(files, 100_000, 100_000, 100_000);
  }

  File write(String path, String text) throws Exception {
    File file = new File(picked, path);
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    return file;
  }

  static Uri document(File file) {
    return DocumentsContract.buildDocumentUri(AUTHORITY, file.getPath());
  }

  JSONObject answer(int resultCode, Uri uri) throws Exception {
    Intent request = shadowOf(host).getNextStartedActivityForResult().intent;
    shadowOf(host).receiveResult(request, resultCode, new Intent().setData(uri));
    return next();
  }

  JSONObject next() throws Exception {
    for (int tries = 0; tries < 500; tries++) {
      String line = plugin.pollResult();
      if (!line.isEmpty()) return new JSONObject(line);
      Thread.sleep(20);
    }
    fail("no result");
    return null;
  }

  static String read(File file) throws Exception {
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
  }

  @Test
  public void openDocumentCopiesThePickedFile() throws Exception {
    File destination = new File(files, "import.pdf");
    plugin.openDocument("doc", destination.getPath(), 1000);
    JSONObject result = answer(Activity.RESULT_OK, document(write("a.pdf", "%PDF-picked")));
    assertEquals("doc", result.getString("request"));
    assertEquals("done", result.getString("status"));
    assertEquals(destination.getPath(), result.getString("path"));
    assertEquals("%PDF-picked", read(destination));
  }

  @Test
  public void createDocumentWritesTheSave() throws Exception {
    File save = new File(files, "slot1.sav");
    Files.write(save.toPath(), "save data".getBytes(StandardCharsets.UTF_8));
    File target = write("export.sav", "older and longer content");
    plugin.createDocument("export", save.getPath());
    assertEquals("done", answer(Activity.RESULT_OK, document(target)).getString("status"));
    assertEquals("save data", read(target));
  }

  @Test
  public void openTreeCopiesTheSupportedFiles() throws Exception {
    write("game/data.pak", "pak");
    write("game/subtitles", "subs");
    write("game/Music/theme.OGG", "ogg");
    write("game/.hidden.txt", "hidden");
    write("game/notes.doc", "doc");
    write("game/Saves/slot.json", "save");
    File destination = new File(files, "game");
    plugin.openTree(destination.getPath());
    String tree = new File(picked, "game").getPath();
    JSONObject result =
        answer(Activity.RESULT_OK, DocumentsContract.buildTreeDocumentUri(AUTHORITY, tree));
    assertEquals("game", result.getString("request"));
    assertEquals(result.toString(), "done", result.getString("status"));
    assertEquals("pak", read(new File(destination, "data.pak")));
    assertEquals("subs", read(new File(destination, "subtitles")));
    assertEquals("ogg", read(new File(destination, "Music/theme.OGG")));
    String[] names = destination.list();
    java.util.Arrays.sort(names);
    assertArrayEquals(new String[] {"Music", "data.pak", "subtitles"}, names);
  }

  @Test
  public void openGameArchiveHandsOverADescriptorOfTheZip() throws Exception {
    File zip = new File(picked, "game.zip");
    try (ZipOutputStream output = new ZipOutputStream(new FileOutputStream(zip))) {
      output.putNextEntry(new ZipEntry("data.pak"));
      output.write(1);
    }
    plugin.openGameArchive();
    JSONObject result = answer(Activity.RESULT_OK, document(zip));
    assertEquals("game_archive", result.getString("request"));
    assertEquals("done", result.getString("status"));
    int descriptor = Integer.parseInt(result.getString("message"));
    try (ZipFile archive = new ZipFile("/proc/self/fd/" + descriptor)) {
      assertEquals(1, archive.size());
      assertEquals(1, archive.getEntry("data.pak").getSize());
    }
  }

  @Test
  public void importLimitsAreReportedAndLeaveNothingBehind() throws Exception {
    File destination = new File(files, "big.pdf");
    plugin.openDocument("doc", destination.getPath(), 3);
    JSONObject result = answer(Activity.RESULT_OK, document(write("big.pdf", "0123456789")));
    assertEquals("error", result.getString("status"));
    assertEquals("The selected file exceeds the size limit.", result.getString("message"));
    assertFalse(destination.exists());
    assertFalse(new File(destination.getPath() + ".part").exists());

    ShadowStatFs.registerStats(files, 100_000, 100, 100);
    plugin.openDocument("doc", destination.getPath(), 1000);
    result = answer(Activity.RESULT_OK, document(write("small.pdf", "0")));
    assertTrue(result.getString("message").startsWith("Not enough internal storage to import."));
    assertFalse(destination.exists());
  }

  @Test
  public void cancelBusyAndMissingSaveAreReported() throws Exception {
    plugin.openDocument("first", new File(files, "a.pdf").getPath(), 1000);
    plugin.openDocument("second", new File(files, "b.pdf").getPath(), 1000);
    JSONObject busy = next();
    assertEquals("second", busy.getString("request"));
    assertEquals("error", busy.getString("status"));
    assertEquals("done", answer(Activity.RESULT_OK, document(write("a.pdf", "a"))).getString("status"));

    plugin.openDocument("doc", new File(files, "c.pdf").getPath(), 1000);
    assertEquals("cancel", answer(Activity.RESULT_CANCELED, null).getString("status"));

    plugin.createDocument("export", new File(files, "missing.sav").getPath());
    assertEquals("The save was not available to export.", next().getString("message"));
    assertNull(shadowOf(host).getNextStartedActivityForResult());
  }

  @Test
  public void badTreesAreRefusedAndTheirCopyRemoved() throws Exception {
    File destination = new File(files, "game");
    write("cased/Data.pak", "1");
    write("cased/data.PAK", "2");
    write("none/readme.doc", "3");
    for (String tree : new String[] {"cased", "none"}) {
      new File(destination, "old").mkdirs();
      plugin.openTree(destination.getPath());
      Uri uri = DocumentsContract.buildTreeDocumentUri(AUTHORITY, new File(picked, tree).getPath());
      assertEquals("error", answer(Activity.RESULT_OK, uri).getString("status"));
      assertFalse(destination.exists());
    }
  }
}
