/*
 * Connects a Godot game to Android services: audio focus with a saved option to mix with other
 * apps, story haptics on a gamepad or the phone, build and power info, PDF preview, and file
 * pickers for import, export, folder copy and archive handoff. Every picker call goes through
 * launch, which claims the single pending slot and starts the system picker. onMainActivityResult
 * hands the chosen Uri to one worker thread, and copySelection does the copy. finish then frees
 * the slot and queues a JSON result. Godot reads the results one at a time through pollResult.
 */
package org.selrodor.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.os.StatFs;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.provider.DocumentsContract;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.view.InputDevice;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.UsedByGodot;
import org.json.JSONException;
import org.json.JSONObject;

public final class Wa2Android extends GodotPlugin {
  /**
   * Request code shared by every picker launch; onMainActivityResult ignores results carrying any
   * other code.
   */
  private static final int PICKER = 22338;
  /**
   * Lowercase extensions that listTree accepts for files, compared with the text after the last
   * dot of the lowercased name, so "Voice.OGG" matches "ogg".
   */
  private static final Set<String> GAME_EXTENSIONS =
      new HashSet<>(
          Arrays.asList(
              "pak",
              "cfg",
              "txt",
              "yaml",
              "yml",
              "srt",
              "ass",
              "vtt",
              "pdf",
              "ogg",
              "wav",
              "mp3",
              "wmv",
              "wma",
              "mp4",
              "png",
              "jpeg",
              "jpg",
              "webp",
              "tga",
              "json",
              "gz",
              "lrc",
              "csv",
              "lst",
              "map",
              "htm",
              "html",
              "css",
              "js",
              "aac",
              "m4a",
              "opus",
              "flac"));

  /**
   * Selects the branch taken in copySelection and the cleanup done on failure.
   */
  private enum Mode {
    OPEN,
    CREATE,
    TREE,
    ARCHIVE
  }

  /**
   * id and path are echoed in the result JSON; file is the destination for OPEN and TREE, the
   * source for CREATE, and an empty path for ARCHIVE; limit caps the bytes transfer accepts.
   */
  private static final class Request {
    final String id;
    final File file;
    final long limit;
    final Mode mode;

    Request(String id, String path, long limit, Mode mode) {
      this.id = id;
      file = new File(path);
      this.limit = limit;
      this.mode = mode;
    }
  }

  /**
   * One file found by listTree; size comes from the provider's size column clamped to zero or
   * more, and zero skips the length check in copyTree.
   */
  private static final class Entry {
    final Uri uri;
    final File destination;
    final long size;

    Entry(Uri uri, File destination, long size) {
      this.uri = uri;
      this.destination = destination;
      this.size = size;
    }
  }

  private static final String[] DOCUMENT_COLUMNS = {
    DocumentsContract.Document.COLUMN_DOCUMENT_ID,
    DocumentsContract.Document.COLUMN_DISPLAY_NAME,
    DocumentsContract.Document.COLUMN_MIME_TYPE,
    DocumentsContract.Document.COLUMN_SIZE
  };
  private static final int BUFFER_SIZE = 256 * 1024;
  /**
   * 32 MiB kept free beyond each requirement, and also the amount of data transfer writes between
   * space checks.
   */
  private static final long FREE_MARGIN = 32L * 1024L * 1024L;

  /**
   * Written from the UI thread and the worker, drained from Godot by pollResult, hence a
   * concurrent queue.
   */
  private final ConcurrentLinkedQueue<String> results = new ConcurrentLinkedQueue<>();
  /**
   * Holds at most one picker or import at a time; it is set by launch and cleared only by finish
   * for the same request.
   */
  private final AtomicReference<Request> pending = new AtomicReference<>();
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * Volatile because hasAudioFocus reads it from Godot's calls while the UI thread and the focus
   * listener write it.
   */
  private volatile boolean audioFocused = true;
  /**
   * True while focus is requested or held; the listener ignores callbacks whenever it is false.
   */
  private boolean requestingFocus;
  private AudioFocusRequest focusRequest;
  private Vibrator storyVibrator;
  private AudioManager audio;
  private final AudioManager.OnAudioFocusChangeListener focusListener =
      focusChange -> {
        // Only GAIN, LOSS and LOSS_TRANSIENT change the flag, so a duckable transient loss leaves
        // audioFocused as it was.
        if (!requestingFocus) return;
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) audioFocused = true;
        else if (focusChange == AudioManager.AUDIOFOCUS_LOSS
            || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
          audioFocused = false;
      };

  public Wa2Android(Godot godot) {
    super(godot);
  }

  @Override
  public String getPluginName() {
    return "Wa2Android";
  }

  @Override
  public void onMainResume() {
    // Reacquires the vibrator and AudioManager that onMainPause dropped, then requests focus
    // again.
    Activity current = getActivity();
    if (current == null) return;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      VibratorManager manager = current.getSystemService(VibratorManager.class);
      storyVibrator = manager == null ? null : manager.getDefaultVibrator();
    } else {
      storyVibrator = current.getSystemService(Vibrator.class);
    }
    // Makes the hardware volume keys adjust the music stream while this activity is in front.
    current.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    audio = (AudioManager) current.getSystemService(Context.AUDIO_SERVICE);
    updateAudioFocus();
  }

  @UsedByGodot
  public boolean mixesOtherAudio() {
    Activity current = getActivity();
    // Read from preferences on every call, and false when no value has been saved.
    return current != null
        && current.getSharedPreferences("wa2_audio", Context.MODE_PRIVATE).getBoolean("mix", false);
  }

  @UsedByGodot
  public void setMixOtherAudio(boolean enabled) {
    Activity current = getActivity();
    if (current == null) return;
    current
        .getSharedPreferences("wa2_audio", Context.MODE_PRIVATE)
        .edit()
        .putBoolean("mix", enabled)
        .apply();
    // Focus is updated on the UI thread, so a mix change takes effect immediately.
    current.runOnUiThread(this::updateAudioFocus);
  }

  @UsedByGodot
  public boolean resetProgressPreferences() {
    Activity current = getActivity();
    if (current == null) return false;
    boolean audioReset =
        current.getSharedPreferences("wa2_audio", Context.MODE_PRIVATE).edit().clear().commit();
    boolean pdfReset =
        current.getSharedPreferences("wa2-pdf", Context.MODE_PRIVATE).edit().clear().commit();
    current.runOnUiThread(this::updateAudioFocus);
    return audioReset && pdfReset;
  }

  private void updateAudioFocus() {
    // audio is null while paused, which makes this a no-op until onMainResume.
    if (audio == null) return;
    // When mixing, focus is released and reported as held, so the game keeps playing alongside
    // other apps.
    if (mixesOtherAudio()) {
      abandonFocus();
      audioFocused = true;
      return;
    }
    if (requestingFocus) return;
    // Set before the request so that listener callbacks arriving during it are not ignored.
    requestingFocus = true;
    int result;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      AudioAttributes attributes =
          new AudioAttributes.Builder()
              .setUsage(AudioAttributes.USAGE_GAME)
              .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
              .build();
      focusRequest =
          new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
              .setAudioAttributes(attributes)
              .setOnAudioFocusChangeListener(focusListener)
              .build();
      result = audio.requestAudioFocus(focusRequest);
    } else {
      result =
          audio.requestAudioFocus(
              focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }
    audioFocused = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    // On denial requestingFocus resets to false, so the next updateAudioFocus call tries again.
    requestingFocus = audioFocused;
  }

  private void abandonFocus() {
    if (!requestingFocus || audio == null) return;
    requestingFocus = false;
    // Abandons with the request object when one was built on API 26+, otherwise through the legacy
    // listener call.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && focusRequest != null)
      audio.abandonAudioFocusRequest(focusRequest);
    else audio.abandonAudioFocus(focusListener);
    focusRequest = null;
  }

  @Override
  public void onMainPause() {
    // Stops any running vibration and releases focus; nulling audio blocks focus updates until the
    // next resume.
    if (storyVibrator != null) {
      storyVibrator.cancel();
      storyVibrator = null;
    }
    abandonFocus();
    audio = null;
  }

  @UsedByGodot
  public boolean hasAudioFocus() {
    return audioFocused;
  }

  @UsedByGodot
  public void playStoryHaptic(
      int[] durations, int[] amplitudes, String deviceName, boolean useDeviceVibrator) {
    Activity current = getActivity();
    // Empty or mismatched duration and amplitude arrays are dropped without any feedback.
    if (current == null || durations.length == 0 || durations.length != amplitudes.length) return;
    current.runOnUiThread(
        () -> {
          if (current.isFinishing() || current.isDestroyed()) return;
          // A gamepad is searched when useDeviceVibrator is set or a name is given; the phone
          // vibrator is the fallback only when useDeviceVibrator is false, so with it true and no
          // gamepad match nothing plays.
          Vibrator vibrator =
              useDeviceVibrator || !deviceName.isEmpty() ? gamepadVibrator(deviceName) : null;
          if (vibrator == null && !useDeviceVibrator) vibrator = storyVibrator;
          playStoryWaveform(vibrator, durations, amplitudes);
        });
  }

  /**
   * Considers only gamepad or joystick devices with a working vibrator, and a case-insensitive
   * name match wins. Every gamepad counts toward the total, even one without a vibrator, so two
   * pads where only one vibrates and neither name matches return null.
   */
  private static Vibrator gamepadVibrator(String deviceName) {
    Vibrator first = null;
    int gamepads = 0;
    for (int id : InputDevice.getDeviceIds()) {
      InputDevice device = InputDevice.getDevice(id);
      if (device == null
          || (!device.supportsSource(InputDevice.SOURCE_GAMEPAD)
              && !device.supportsSource(InputDevice.SOURCE_JOYSTICK))) continue;
      gamepads++;
      Vibrator vibrator =
          Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
              ? device.getVibratorManager().getDefaultVibrator()
              : device.getVibrator();
      if (vibrator == null || !vibrator.hasVibrator()) continue;
      if (first == null) first = vibrator;
      if (device.getName().equalsIgnoreCase(deviceName)) return vibrator;
    }
    // Without a name match, only fall back when exactly one gamepad is connected.
    return gamepads == 1 ? first : null;
  }

  private static void playStoryWaveform(
      Vibrator vibrator, int[] durations, int[] amplitudes) {
    if (vibrator == null || !vibrator.hasVibrator()) return;
    // With amplitude control, the durations are widened to long and played as one waveform, and -1
    // means no repeat.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && vibrator.hasAmplitudeControl()) {
      long[] waveformDurations = new long[durations.length];
      for (int index = 0; index < waveformDurations.length; ++index)
        waveformDurations[index] = durations[index];
      vibrator.vibrate(VibrationEffect.createWaveform(waveformDurations, amplitudes, -1));
      return;
    }
    // Legacy patterns alternate off/on durations, starting with off.
    long[] effectDurations = new long[durations.length + 1];
    int segment = 0;
    for (int index = 0; index < durations.length; ++index) {
      boolean active = amplitudes[index] > 0;
      if (active != (segment % 2 == 1)) ++segment;
      effectDurations[segment] += durations[index];
    }
    vibrator.vibrate(Arrays.copyOf(effectDurations, segment + 1), -1);
  }

  @UsedByGodot
  public String buildLabel() {
    Activity current = getActivity();
    if (current == null) return "";
    try {
      PackageInfo info = current.getPackageManager().getPackageInfo(current.getPackageName(), 0);
      // getLongVersionCode exists from API 28; older releases only have the int versionCode.
      long build =
          Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
      // Produces for example "1.2 · Build 34", joined by a middle dot.
      return info.versionName + " \u00b7 Build " + build;
    } catch (PackageManager.NameNotFoundException exception) {
      return "";
    }
  }

  @UsedByGodot
  public String pollResult() {
    // Returns an empty string when nothing is queued, so Godot can poll every frame.
    String result = results.poll();
    return result == null ? "" : result;
  }

  @UsedByGodot
  public boolean isPowerSaveMode() {
    Activity current = getActivity();
    if (current == null) return false;
    PowerManager manager = (PowerManager) current.getSystemService(Context.POWER_SERVICE);
    return manager != null && manager.isPowerSaveMode();
  }

  @UsedByGodot
  public void openDocument(String requestId, String destination, long sizeLimit) {
    launch(
        new Request(requestId, destination, sizeLimit, Mode.OPEN),
        new Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("*/*"));
  }

  @UsedByGodot
  public void openGameArchive() {
    launch(
        new Request("game_archive", "", 0L, Mode.ARCHIVE),
        new Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("*/*"));
  }

  @UsedByGodot
  public void createDocument(String requestId, String source) {
    // The source is checked before launching; on failure result is used without claiming pending,
    // so no picker opens.
    Request request = new Request(requestId, source, Long.MAX_VALUE, Mode.CREATE);
    if (!request.file.isFile() || !request.file.canRead()) {
      result(request, "error", "The save was not available to export.");
      return;
    }
    launch(
        request,
        new Intent(Intent.ACTION_CREATE_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("application/octet-stream")
            .putExtra(Intent.EXTRA_TITLE, request.file.getName()));
  }

  @UsedByGodot
  public void previewPdf(String path, String title) {
    Activity current = getActivity();
    if (current == null) return;
    current.runOnUiThread(
        () -> {
          try {
            // If building the dialog throws, a plain alert with the title is shown instead.
            new Wa2PdfDialog(current, new File(path), title);
          } catch (IOException | RuntimeException exception) {
            new AlertDialog.Builder(current)
                .setTitle(title)
                .setMessage("This PDF could not be opened.")
                .setPositiveButton("Close", null)
                .show();
          }
        });
  }

  @UsedByGodot
  public void openTree(String destination) {
    launch(new Request("game", destination, Long.MAX_VALUE, Mode.TREE), new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE));
  }

  private void launch(Request request, Intent intent) {
    // A busy rejection uses result rather than finish, so the running request keeps its pending
    // slot.
    if (!pending.compareAndSet(null, request)) {
      result(request, "error", "Close the current file picker or wait for the import to finish.");
      return;
    }
    Activity current = getActivity();
    if (current == null) {
      // finish frees the slot claimed just above, so a later call can launch again.
      finish(request, "error", "The Android file picker is unavailable.");
      return;
    }
    current.runOnUiThread(
        () -> {
          try {
            // ActivityNotFoundException arises when no app can handle the picker intent.
            current.startActivityForResult(intent, PICKER);
          } catch (ActivityNotFoundException | SecurityException exception) {
            finish(request, "error", "The Android file picker could not open.");
          }
        });
  }

  @Override
  public void onMainActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode != PICKER) return;
    // The request stays pending through the worker copy, so new launches are refused until
    // copySelection finishes.
    Request request = pending.get();
    if (request == null) return;
    Uri uri = data == null ? null : data.getData();
    // A back-out or an empty selection reports "cancel" with an empty message.
    if (resultCode != Activity.RESULT_OK || uri == null) {
      finish(request, "cancel", "");
      return;
    }

    Activity current = getActivity();
    if (current == null) {
      finish(request, "error", "The Android file picker closed before returning a file.");
      return;
    }
    // The resolver is taken here and passed on; the single worker thread runs copies one at a
    // time.
    ContentResolver resolver = current.getContentResolver();
    worker.execute(() -> copySelection(resolver, request, uri));
  }

  private void copySelection(ContentResolver resolver, Request request, Uri uri) {
    // OPEN writes to a sibling file, for example "/data/x/doc.pdf.part", and renames it only after
    // a full copy, so the destination never holds a partial file.
    File part = new File(request.file.getPath() + ".part");
    try {
      switch (request.mode) {
        case TREE:
          copyTree(resolver, uri, request.file);
          break;
        case ARCHIVE:
          // Rewinding checks that the descriptor can seek; one that cannot, such as a pipe, fails
          // here with advice to use a local copy.
          try (ParcelFileDescriptor descriptor = resolver.openFileDescriptor(uri, "r")) {
            if (descriptor == null) throw new IOException("The selected ZIP could not be opened.");
            try {
              Os.lseek(descriptor.getFileDescriptor(), 0L, OsConstants.SEEK_SET);
            } catch (ErrnoException rewindFailed) {
              throw new IOException(
                  "Download the ZIP to your device and select the local copy.", rewindFailed);
            }
            // Transfer ownership only after the grant has been proven seekable.
            finish(request, "done", Integer.toString(descriptor.detachFd()));
            return;
          }
        case OPEN:
          // Only the free margin is required up front, because the size is unknown; transfer
          // checks again while copying.
          requireSpace(request.file.getParentFile(), 0L);
          try (InputStream input = resolver.openInputStream(uri);
              FileOutputStream output = new FileOutputStream(part)) {
            transfer(input, output, request.limit, request.file.getParentFile());
            // Syncs before renaming so the published file's data has reached storage.
            output.getFD().sync();
          }
          if (!part.renameTo(request.file))
            throw new IOException("Could not publish the imported document.");
          break;
        case CREATE:
          try (InputStream input = new FileInputStream(request.file);
              OutputStream output = resolver.openOutputStream(uri, "wt")) {
            transfer(input, output, request.limit, null);
          }
          break;
      }
      finish(request, "done", "");
    } catch (IOException | RuntimeException failure) {
      // TREE deletes the whole destination root and OPEN deletes the part file; CREATE leaves the
      // target document as written so far.
      if (request.mode == Mode.TREE) remove(request.file);
      else if (request.mode == Mode.OPEN) remove(part);
      // IOException messages are shown to the player; runtime failures such as a SecurityException
      // from a lost grant get generic advice.
      finish(
          request,
          "error",
          failure instanceof IOException
              ? failure.getMessage()
              : "Android could not access the selected item. Choose a local file or folder and retry.");
    }
  }

  private static void copyTree(ContentResolver resolver, Uri treeUri, File destinationRoot)
      throws IOException {
    ArrayList<Entry> entries = new ArrayList<>();
    // The whole tree is listed before anything is written, so depth, count, duplicate and
    // empty-folder errors occur before any copying.
    listTree(
        resolver,
        treeUri,
        DocumentsContract.getTreeDocumentId(treeUri),
        destinationRoot,
        entries,
        new HashSet<>(),
        0);
    if (entries.isEmpty())
      throw new IOException("There are no supported game files in that folder.");
    long required = 0;
    for (Entry entry : entries) {
      // Checks before adding so the running total cannot overflow a long.
      if (entry.size > Long.MAX_VALUE - required)
        throw new IOException("The selected game folder is too large.");
      required += entry.size;
    }
    // The root's parent is measured because the root itself may not exist yet.
    requireSpace(destinationRoot.getParentFile(), required);
    for (Entry entry : entries) {
      File parent = entry.destination.getParentFile();
      if (!parent.isDirectory() && !parent.mkdirs())
        throw new IOException("Could not create the import folder.");
      try (InputStream input = resolver.openInputStream(entry.uri);
          FileOutputStream output = new FileOutputStream(entry.destination)) {
        // Sizes the provider reports as zero add nothing to the up-front total, so transfer also
        // rechecks space every 32 MiB.
        long copied = transfer(input, output, Long.MAX_VALUE, parent);
        // A reported size of zero means unknown and skips the comparison; any other size must
        // match the bytes copied exactly.
        if (entry.size > 0 && entry.size != copied)
          throw new IOException(
              "A game file changed or was only partly copied. Select the folder again.");
        output.getFD().sync();
      }
    }
  }

  private static void listTree(
      ContentResolver resolver,
      Uri treeUri,
      String documentId,
      File destinationParent,
      ArrayList<Entry> entries,
      Set<String> visitedDocuments,
      int depth)
      throws IOException {
    // Allows 12 levels below the selected folder and 4096 folders in all; a repeated document id
    // is also rejected, which stops cycles.
    if (depth > 12) throw new IOException("Select the prepared game folder itself.");
    if (visitedDocuments.size() >= 4096 || !visitedDocuments.add(documentId))
      throw new IOException("The provider returned too many or duplicate folders.");
    Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, documentId);
    HashSet<String> names = new HashSet<>();
    try (Cursor cursor = resolver.query(children, DOCUMENT_COLUMNS, null, null, null)) {
      if (cursor == null) throw new IOException("The selected folder could not be read.");
      while (cursor.moveToNext()) {
        // Column indices follow DOCUMENT_COLUMNS: 0 is the id, 1 the display name, 2 the MIME
        // type, 3 the size.
        String name = cursor.getString(1);
        // Hidden names and names containing separators are skipped, so each entry sits directly
        // inside destinationParent.
        if (name == null
            || name.isEmpty()
            || name.startsWith(".")
            || name.indexOf('/') >= 0
            || name.indexOf('\\') >= 0) continue;
        // Names are compared in lowercase, so "Data" and "data" in one folder cause an error
        // rather than two entries.
        String key = name.toLowerCase(Locale.ROOT);
        if (DocumentsContract.Document.MIME_TYPE_DIR.equals(cursor.getString(2))) {
          // Save and recovery folders are skipped entirely, so they are never copied into the
          // import.
          if (key.equals("sav") || key.equals("saves") || key.equals("recovery")) continue;
          if (!names.add(key))
            throw new IOException(
                "The game folder contains duplicate names with different capitalization.");
          listTree(
              resolver,
              treeUri,
              cursor.getString(0),
              new File(destinationParent, name),
              entries,
              visitedDocuments,
              depth + 1);
        } else {
          int extension = key.lastIndexOf('.');
          // "bgm.OGG" gives key "bgm.ogg" and is accepted; "readme" has no dot and is skipped; a
          // file named exactly "subtitles" is accepted.
          if (!key.equals("subtitles")
              && (extension < 0 || !GAME_EXTENSIONS.contains(key.substring(extension + 1)))) continue;
          if (!names.add(key))
            throw new IOException(
                "The game folder contains duplicate names with different capitalization.");
          // Caps the listing at 20000 files across the whole tree.
          if (entries.size() >= 20000)
            throw new IOException(
                "The selected folder contains too many files. Select the prepared game folder itself.");
          entries.add(
              new Entry(
                  DocumentsContract.buildDocumentUriUsingTree(treeUri, cursor.getString(0)),
                  new File(destinationParent, name),
                  Math.max(0L, cursor.getLong(3))));
        }
      }
    }
  }

  private static void requireSpace(File directory, long additional) throws IOException {
    // StatFs needs an existing path, which is why callers pass a parent directory.
    long available = new StatFs(directory.getPath()).getAvailableBytes();
    // With 1 GB available and 0.5 GB needed, 1 GB minus 32 MiB covers it; the error message shows
    // the need with the margin added.
    if (available - FREE_MARGIN < additional)
      throw new IOException(
          String.format(
              Locale.getDefault(),
              "Not enough internal storage to import. Needs %.2f GB free at this step. Available %.2f GB.",
              (additional + (double) FREE_MARGIN) / 1e9,
              available / 1e9));
  }

  private static long transfer(
      InputStream source, OutputStream destination, long limit, File space) throws IOException {
    if (source == null || destination == null)
      throw new IOException("The selected file could not be opened.");
    BufferedInputStream input = new BufferedInputStream(source, BUFFER_SIZE);
    BufferedOutputStream output = new BufferedOutputStream(destination, BUFFER_SIZE);
    byte[] buffer = new byte[BUFFER_SIZE];
    long total = 0;
    long nextSpaceCheck = 0;
    int read;
    while ((read = input.read(buffer)) != -1) {
      // Comparing against limit - total avoids overflow and throws before writing, for example
      // limit 100, total 90, read 20.
      if (read > limit - total) throw new IOException("The selected file exceeds the size limit.");
      // Checks on the first chunk and again once another 32 MiB has been written since the last
      // check.
      if (space != null && total >= nextSpaceCheck) {
        requireSpace(space, read);
        nextSpaceCheck = total + FREE_MARGIN;
      }
      output.write(buffer, 0, read);
      total += read;
    }
    // The buffered wrappers are never closed, so this flush pushes the last bytes before the
    // caller syncs or closes.
    output.flush();
    return total;
  }

  /**
   * Deletes depth-first; delete failures are ignored, so some files can remain.
   */
  private static void remove(File file) {
    File[] children = file.listFiles();
    if (children != null) for (File child : children) remove(child);
    file.delete();
  }

  private void finish(Request request, String status, String message) {
    // Clears the slot only if it still holds this request, leaving any newer request in place.
    pending.compareAndSet(request, null);
    result(request, status, message);
  }

  /**
   * Queues one JSON line such as {"request":"game","status":"done","path":"...","message":""}; for
   * ARCHIVE the message holds the descriptor number.
   */
  private void result(Request request, String status, String message) {
    try {
      results.add(
          new JSONObject()
              .put("request", request.id)
              .put("status", status)
              .put("path", request.file.getPath())
              .put("message", message == null ? "" : message)
              .toString());
    } catch (JSONException exception) {
      // put only throws for invalid values, and any such exception is rethrown as unchecked.
      throw new IllegalStateException(exception);
    }
  }
}
