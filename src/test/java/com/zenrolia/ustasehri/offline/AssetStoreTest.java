/*
 * Checks that an update replaces a bundled asset with the server's newer copy and that a restart
 * still serves that copy. Once the stored files are altered, the bundled file is served again.
 * manifest.json is used because a newer copy of it exists under stubs/native-assets.
 */
package com.zenrolia.ustasehri.offline;

import static com.zenrolia.ustasehri.offline.MainActivityTest.await;
import static com.zenrolia.ustasehri.offline.MainActivityTest.body;
import static com.zenrolia.ustasehri.offline.MainActivityTest.bridge;
import static com.zenrolia.ustasehri.offline.MainActivityTest.fetch;
import static com.zenrolia.ustasehri.offline.MainActivityTest.start;
import static org.junit.Assert.assertArrayEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AssetStoreTest {
  private static final String ASSET = "istanbul/data/manifest.json";

  @Test
  public void updatesAssetsKeepsThemAcrossStartsAndDropsAlteredOnes() throws Exception {
    byte[] bundled = Files.readAllBytes(Paths.get("src/main/assets/game", ASSET));
    byte[] newer = Files.readAllBytes(Paths.get("stubs/native-assets", ASSET));
    MainActivity activity = start();
    assertArrayEquals(bundled, body(fetch(activity, ASSET)));
    bridge(activity).updateAssets();
    await(() -> Arrays.equals(newer, body(fetch(activity, ASSET))));
    assertArrayEquals(newer, body(fetch(start(), ASSET)));
    // Every stored file except index.json is overwritten, so its contents no longer match the
    // downloaded data, and the next start must fall back to the bundled asset.
    for (File file : new File(activity.getNoBackupFilesDir(), "mastercity-assets").listFiles()) {
      if (!file.getName().equals("index.json")) Files.write(file.toPath(), "altered".getBytes());
    }
    assertArrayEquals(bundled, body(fetch(start(), ASSET)));
  }
}
