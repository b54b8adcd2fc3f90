/*
 * Runs real headless Robocode battles of apv.Aspid against sample robots and checks that it wins
 * and how it keeps its zipped enemy history. A one-time setup builds a robot home under target,
 * copies in the compiled robot and the location holding the sample robots, and registers a
 * listener that stores each finished battle's sorted results in a shared static field. Each battle
 * clears that field, runs to completion, then reads the winner's entry. The history tests prepare
 * the file, fight, and decode its first entry as a serialized double[][].
 */
package apv;

import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import robocode.BattleResults;
import robocode.control.BattleSpecification;
import robocode.control.BattlefieldSpecification;
import robocode.control.RobocodeEngine;
import robocode.control.events.BattleAdaptor;
import robocode.control.events.BattleCompletedEvent;

/** The robot's jobs, in real headless Robocode battles, in a home laid out as battle.sh does. */
public class AspidBattleTest {
  static final Path HOME = Paths.get("target/robocode-test").toAbsolutePath();
  /**
   * The zip file the robot writes in its data directory; its first entry holds a serialized array
   * of two double arrays.
   */
  static final Path HISTORY = HOME.resolve("robots/apv/Aspid.data/sample.Walls.zip");
  static RobocodeEngine engine;
  /**
   * Written by the engine's listener and read by battle; reset to null before each run so stale
   * results are never checked.
   */
  static BattleResults[] results;

  @BeforeClass
  public static void start() throws Exception {
    Path robots = HOME.resolve("robots");
    Files.createDirectories(HISTORY.getParent());
    Files.copy(Paths.get("target/classes/apv/Aspid.class"), robots.resolve("apv/Aspid.class"), REPLACE_EXISTING);
    // The jar or directory holding sample.Walls is copied whole, so every sample robot in it can
    // be chosen as an enemy.
    Path samples = Paths.get(sample.Walls.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    Files.copy(samples, robots.resolve(samples.getFileName()), REPLACE_EXISTING);
    engine = new RobocodeEngine(HOME.toFile());
    engine.addBattleListener(new BattleAdaptor() {
      public void onBattleCompleted(BattleCompletedEvent e) {
        results = e.getSortedResults();
      }
    });
  }

  @AfterClass
  public static void close() {
    engine.close();
  }

  /** Runs a battle of apv.Aspid* against the enemy and returns Aspid's results; it must rank first. */
  static BattleResults battle(String enemy, int rounds) {
    // If no completion event arrives, results stays null and the read below throws instead of
    // passing on an earlier battle.
    results = null;
    // The true argument waits until the battle is over, so the listener has set results before the
    // assertion.
    engine.runBattle(new BattleSpecification(rounds, new BattlefieldSpecification(800, 600),
        engine.getLocalRepository("apv.Aspid*," + enemy)), true);
    assertEquals("apv.Aspid*", results[0].getTeamLeaderName());
    return results[0];
  }

  interface Setup {
    void run() throws IOException;
  }

  /**
   * Runs the battle against sample.Walls after the setup, again only while the host cut the save and
   * left the file empty, at most 3 battles in all.
   */
  static double[][] battleAndReadHistory(int rounds, Setup setup) throws Exception {
    // Example: an empty file after battles 1 and 2 brings a third battle; after the third the loop
    // ends anyway and reading the empty file fails.
    for (int battles = 1; ; battles++) {
      setup.run();
      battle("sample.Walls", rounds);
      assertTrue(Files.exists(HISTORY));
      if (Files.size(HISTORY) > 0 || battles == 3)
        break;
      System.err.println("The save was cut: the history file is empty; running the battle again");
    }
    ZipInputStream zip = new ZipInputStream(new FileInputStream(HISTORY.toFile()));
    // The entry's name is not checked; only the first entry is read.
    zip.getNextEntry();
    try (ObjectInputStream in = new ObjectInputStream(zip)) {
      return (double[][]) in.readObject();
    }
  }

  @Test
  public void fightsAndWins() {
    assertTrue(battle("sample.SpinBot", 3).getBulletDamage() > 0);
  }

  @Test
  public void savesTheEnemyHistoryAfterALongBattle() throws Exception {
    // Deleting first means every saved value comes from this 12-round battle.
    double[][] history = battleAndReadHistory(12, () -> Files.deleteIfExists(HISTORY));
    assertEquals(2, history.length);
    assertEquals(3000, history[0].length);
    // Each value stays within -8 to 8, and at least one is nonzero, so real movement was recorded.
    assertTrue(Arrays.stream(history[0]).allMatch(v -> v >= -8 && v <= 8));
    assertTrue(Arrays.stream(history[0]).anyMatch(v -> v != 0));
  }

  @Test
  public void loadsTheSavedHistoryAndGoesOnFromIt() throws Exception {
    // Velocities of 0.5 throughout, which Walls never shows. Without the load a 1-round battle
    // records too few scans to save.
    double[][] history = battleAndReadHistory(1, () -> {
      ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(HISTORY.toFile()));
      zip.putNextEntry(new ZipEntry("sample.Walls"));
      double[][] saved = new double[2][3000];
      Arrays.fill(saved[0], 0.5);
      try (ObjectOutputStream out = new ObjectOutputStream(zip)) {
        out.writeObject(saved);
      }
    });
    assertEquals(0.5, history[0][0], 0);
    // The first value still comes from the loaded file, while the last one was replaced by this
    // battle's scans.
    assertNotEquals(0.5, history[0][2999], 0);
  }

  @Test
  public void anUnreadableHistoryStartsEmpty() throws Exception {
    byte[] junk = {1, 2, 3, 4};
    Files.write(HISTORY, junk);
    battle("sample.Walls", 1);
    // A 1-round battle leaves an unreadable file byte for byte as it was.
    assertArrayEquals(junk, Files.readAllBytes(HISTORY));
  }
}
