package apv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import robocode.robotinterfaces.peer.IAdvancedRobotPeer;

/**
 * The gun's rules. The enemy stands 30 px north of the robot (bearing 0) and heads east. A power 3
 * bullet (11 px per tick) passes it after one replayed step, so a recorded step of v px aims at
 * atan2(v, 30).
 */
public class AspidGunTest {
  final Aspid aspid = new Aspid();
  /**
   * JUnit makes a new instance for each test, so every test starts from fresh zeroed static
   * arrays.
   */
  final double[] v = Aspid.enemyVelocities = new double[25000];
  final double[] turn = Aspid.enemyHeadings = new double[25000];

  @Before
  public void enemyNorthHeadingEast() {
    // Every peer call answers 0.0, so the gun may only call peer methods that return a double.
    aspid.setPeer((IAdvancedRobotPeer) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {IAdvancedRobotPeer.class}, (proxy, method, args) -> 0.0));
    Aspid.enemyDistance = 30;
    Aspid.targetBearing = 0;
    Aspid.lastHeading = Math.PI / 2;
    Aspid.power = 3;
  }

  @Test
  public void withNoCandidateTheGunAimsAtTheEnemy() {
    Aspid.index = 5; // candidates would start at 5 - 30/5 < 1
    Aspid.targetBearing = 0.7;
    assertEquals(0.7, aspid.iterativepatternfit(), 0);
  }

  @Test
  public void withNoCandidateUnderEpsilonTheGunAimsByTheBestMatch() {
    Aspid.index = 20;
    v[20] = 8;
    v[10] = 7; // scores 1/8, the best; the others score 2 or 8
    v[13] = 4; // step 2 after index 10 moves the enemy 4 px east
    assertEquals(Math.atan2(4, 30), aspid.iterativepatternfit(), 1e-9);
  }

  @Test
  public void withSeveralSurvivorsTheGunAimsAtTheMiddleOfTheDensestWindow() {
    Aspid.index = 40;
    v[40] = 8;
    turn[39] = 1; // the second pass scores each survivor 1/0.17 and ends the search
    double[] steps = {-6, 1, 2, 0.5, 6};
    for (int h = 5; h <= 25; h += 5) {
      v[h] = 8; // the five survivors of the first pass
      v[h + 3] = steps[h / 5 - 1];
    }
    // Bearings atan2(step, 30): 0.5, 1 and 2 px lie within 0.09 rad of the one for 0.5 px.
    assertEquals(Math.atan2(0.5, 30) + 0.045, aspid.iterativepatternfit(), 1e-9);
  }

  @Test
  public void fitpatternKeepsCandidatesUnderEpsilonAndReturnsTheBest() {
    Aspid.index = 100;
    v[100] = 8;
    Aspid.matchIndices[0] = 50;
    v[50] = 7.6; // 0.4²/8 = 0.02
    Aspid.matchIndices[1] = 60;
    v[60] = 7.8; // 0.2²/8 = 0.005
    Aspid.matchIndices[2] = 70;
    v[70] = 7; // 1/8
    Aspid.matchIndices[3] = 80;
    v[80] = 8;
    turn[80] = 0.1; // 0.1²/0.17 = 0.059
    Aspid.matchCount = 4;
    // 70 (1/8) and 80 (0.059) score over epsilon and drop out. 50 and 60 stay in order, and 60 has
    // the lowest score.
    assertEquals(60, aspid.fitpattern(1, 1, 0));
    assertEquals(2, Aspid.matchCount);
    assertArrayEquals(new int[] {50, 60}, Arrays.copyOf(Aspid.matchIndices, 2));
  }

  @Test
  public void predictbearingLeadsAlongTheRecordedPathAndFlipsItForOppositeVelocities() {
    Aspid.index = 20;
    v[20] = 8;
    v[10] = 8;
    v[13] = 4;
    assertEquals(Math.atan2(4, 30), aspid.predictbearing(10, 3), 1e-9);
    v[10] = -8; // the replay runs west
    // v[10] now opposes v[20], so the replayed step is mirrored: -4 px aims at atan2(-4, 30).
    assertEquals(Math.atan2(-4, 30), aspid.predictbearing(10, 3), 1e-9);
  }
}
