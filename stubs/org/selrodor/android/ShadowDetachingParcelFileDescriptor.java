package org.selrodor.android;

import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

/**
 * Stand-in for {@code ParcelFileDescriptor.detachFd}, which Robolectric 4.18.1 cannot run at SDK 35:
 * it hands the open descriptor's number over and leaves the file open, as Android does.
 */
@Implements(ParcelFileDescriptor.class)
public class ShadowDetachingParcelFileDescriptor extends ShadowParcelFileDescriptor {
  // Detached descriptors stay reachable, so that no cleaner closes them behind their new owner.
  private static final List<FileDescriptor> DETACHED = new ArrayList<>();
  private boolean detached;

  @Implementation
  protected int detachFd() {
    synchronized (DETACHED) {
      DETACHED.add(getFileDescriptor());
    }
    detached = true;
    return getFd();
  }

  @Implementation
  @Override
  protected void close() throws IOException {
    if (!detached) super.close();
  }
}
