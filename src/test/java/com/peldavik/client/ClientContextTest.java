/*
 * Exercises the volume view of a client set up against a temporary folder. setUp points
 * client.volumeRoot at that folder through a GlobalConstants override, builds a JniClientAdapter
 * and scopes a ClientContext to one volume. tearDown releases the adapter before clearing the
 * overrides. The tests cover create, write, read, listing, attributes, rename and delete, plus the
 * errors for a missing path, an exclusive create and a non-empty directory.
 */
package com.peldavik.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.peldavik.constants.GlobalConstants;
import com.peldavik.rpc.RetryOptions;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** File operations through ClientContext and JniClientAdapter on the client stand-in's folder. */
class ClientContextTest {

  @TempDir
  Path root;

  private JniClientAdapter adapter;
  private ClientContext volume;

  @BeforeEach
  void setUp() {
    GlobalConstants.getInstance().setOverrideValues(
        Collections.singletonMap("client.volumeRoot", root.toString()));
    adapter = new JniClientAdapter(new String[] {"registry:127.0.0.1"}, null,
        RetryOptions.RetryBehavior.NEVER, false, false);
    // All paths used later are relative to volume1.
    volume = new ClientContext(adapter).forVolume("volume1");
  }

  @AfterEach
  void tearDown() {
    adapter.release();
    GlobalConstants.getInstance().setOverrideValues(Collections.emptyMap());
  }

  @Test
  void createWriteReadListRenameUnlink() throws Exception {
    byte[] content = "hello, volume".getBytes(StandardCharsets.UTF_8);
    volume.createDirectory("dir", 0755, null);
    // Closing the stream through try-with-resources completes the write before the read below. The
    // EXCLUSIVE flag makes a create fail if the file already exists, as a later test checks.
    try (OutputStream out = (OutputStream) volume.createFile("dir/a", 0644, 0,
        JniClientAdapter.FLAG_CREATE | JniClientAdapter.FLAG_EXCLUSIVE, content.length)) {
      out.write(content);
    }
    volume.setXattr("dir/a", "color", "blue", null);

    try (InputStream in = volume.openInputStream("dir/a", 0, content.length)) {
      assertArrayEquals(content, in.readAllBytes());
    }
    // single fails unless the listing holds exactly one entry.
    FileInfo listed = single(volume.listDirectory("dir", null, null, 10, true, false));
    // The base name comes back as the path within the volume, including the directory part.
    assertEquals("dir/a", listed.getBaseName());
    assertEquals(content.length, listed.getSizeInBytes());
    assertEquals("s3", listed.getOwner());
    // Masking with 07777 keeps the permission, setuid, setgid and sticky bits and drops any
    // file-type bits, leaving the 0644 used at create.
    assertEquals(0644, listed.getAccessMode() & 07777);
    assertEquals("blue", listed.getAttribute("color"));

    volume.rename("dir/a", "dir/b");
    FileInfo renamed = volume.stat("dir/b", true, false);
    // Rename keeps the file id and the extended attributes, and afterwards the old path fails with
    // NoSuchFileException.
    assertEquals(listed.getFileId(), renamed.getFileId());
    assertEquals("blue", renamed.getAttribute("color"));
    assertThrows(NoSuchFileException.class, () -> volume.stat("dir/a", false, false));

    volume.delete("dir/b");
    // After the delete, the directory lists no entries.
    assertFalse(volume.listDirectory("dir", null, null, 10, false, false).hasNext());
  }

  @Test
  void openOfAMissingPathIsEnoent() {
    assertThrows(NoSuchFileException.class, () -> volume.openInputStream("missing", 0, 1));
  }

  @Test
  void exclusiveCreateOfAnExistingFileIsEexist() throws Exception {
    volume.createFile("a", 0644, 0, JniClientAdapter.FLAG_CREATE, 0).close();
    // The first create has no EXCLUSIVE flag, so only this second call is expected to fail.
    assertThrows(com.peldavik.foundation.PosixErrorException.class, () -> volume.createFile("a",
        0644, 0, JniClientAdapter.FLAG_CREATE | JniClientAdapter.FLAG_EXCLUSIVE, 0));
  }

  @Test
  void listingResumesAfterTheGivenNameInByteOrder() throws Exception {
    for (String name : new String[] {"b", "a", "c"}) {
      volume.createFile(name, 0644, 0, JniClientAdapter.FLAG_CREATE, 0).close();
    }
    List<String> names = new ArrayList<>();
    // Files are made in the order b, a, c. Listing from the root after a, with a limit of 10, must
    // give b and then c, so entries come sorted and the start name itself is left out.
    volume.listDirectory(null, null, "a", 10, false, false)
        .forEachRemaining(info -> names.add(info.getBaseName()));
    assertEquals(List.of("b", "c"), names);
  }

  @Test
  void removingANonEmptyDirectoryFails() throws Exception {
    volume.createDirectory("dir", 0755, null);
    volume.createFile("dir/a", 0644, 0, JniClientAdapter.FLAG_CREATE, 0).close();
    // deleteDirectory refuses while dir/a still exists.
    assertThrows(java.nio.file.DirectoryNotEmptyException.class,
        () -> volume.deleteDirectory("dir"));
  }

  /**
   * Returns the first entry and asserts there is no second one; on an empty iterator, next throws
   * instead.
   */
  private static FileInfo single(Iterator<FileInfo> entries) {
    FileInfo first = entries.next();
    assertFalse(entries.hasNext());
    return first;
  }
}
