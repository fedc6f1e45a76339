/*
 * Pins four pure rules: whether counter samples show a tunnel carrying traffic, whether a failure
 * is spared, how a VLESS wake episode is started and judged, and the bytes summed from stopped
 * engines. The expected values mark where each threshold sits. Liveness points hold a time and two
 * byte counters. Wake points hold a time, the uplink count tx and the downlink count.
 */
package com.fendenix.bibi

import com.fendenix.bibi.BibiTunnelLiveness.Point
import com.fendenix.bibi.BibiVlessWake.Judgement
import org.junit.Assert.*
import org.junit.Test

class LivenessRulesTest {
  /**
   * Both counters grow by 1024 over ten seconds, and that counts as traffic.
   */
  private val carrying = listOf(Point(10_000, 0, 0), Point(20_000, 1_024, 1_024))

  @Test
  fun trafficCountsOnlyWhenBothDirectionsGrowEnoughWithinTheWindow() {
    assertTrue(BibiTunnelLiveness.isCarryingTraffic(carrying, 20_000))
    // One millisecond later the same points no longer count.
    assertFalse(BibiTunnelLiveness.isCarryingTraffic(carrying, 20_001))
    // Growth of only 1023 in one direction fails; in the next case one counter goes down.
    assertFalse(BibiTunnelLiveness.isCarryingTraffic(listOf(Point(10_000, 0, 0), Point(20_000, 5_000, 1_023)), 20_000))
    assertFalse(BibiTunnelLiveness.isCarryingTraffic(listOf(Point(10_000, 5_000, 0), Point(20_000, 0, 9_000)), 20_000))
  }

  @Test
  fun failureIsSparedOnlyOnTheSameNetworkWithTraffic() {
    assertTrue(BibiTunnelLiveness.spareAfterFailure(false, carrying, 20_000))
    // A changed network is never spared, and a single point cannot show traffic.
    assertFalse(BibiTunnelLiveness.spareAfterFailure(true, carrying, 20_000))
    assertFalse(BibiTunnelLiveness.spareAfterFailure(false, carrying.take(1), 20_000))
  }

  /**
   * The previous sample at time 0 has uplink 10 000 and downlink 5 000; growth is measured from
   * it.
   */
  private val prev = BibiVlessWake.Point(0, 10_000, 5_000)

  @Test
  fun wakeEpisodeBeginsOnlyOnFreshUplinkAfterIdle() {
    val cur = BibiVlessWake.Point(1_000, 11_200, 5_000)
    // An idle gap under 30 000 gives no episode. So do a missing previous sample, an unchanged
    // uplink, or a previous sample later than the current one.
    assertNull(BibiVlessWake.begin(29_999, prev, cur))
    assertNull(BibiVlessWake.begin(30_000, null, cur))
    assertNull(BibiVlessWake.begin(30_000, prev, cur.copy(tx = 10_000)))
    assertNull(BibiVlessWake.begin(30_000, prev.copy(at = 2_000), cur))
    // Uplink up by 1 200 arms the episode at once. Uplink up by 999 starts it unarmed.
    assertEquals(1_000L, BibiVlessWake.begin(30_000, prev, cur)!!.armedAt)
    assertNull(BibiVlessWake.begin(30_000, prev, cur.copy(tx = 10_999))!!.armedAt)
  }

  @Test
  fun armedEpisodeIsDeadAfterTheWindowWithoutDownlink() {
    val ep = BibiVlessWake.Episode(1_000, prev, armedAt = null)
    // Uplink growth of 1 000 by time 2 000 arms the episode then. Without downlink it is judged
    // DEAD 4 000 ms after arming, and armedAt does not change.
    val (j1, armed) = BibiVlessWake.judge(ep, 2_000, up = 11_000, down = 5_000)
    assertEquals(Judgement.WAIT, j1)
    assertEquals(2_000L, armed.armedAt)
    assertEquals(Judgement.WAIT, BibiVlessWake.judge(armed, 5_999, 12_000, 5_000).first)
    val (j2, dead) = BibiVlessWake.judge(armed, 6_000, 12_000, 5_000)
    assertEquals(Judgement.DEAD, j2)
    assertEquals(2_000L, dead.armedAt)
  }

  @Test
  fun downlinkEndsTheEpisodeAndAnUnarmedOneExpires() {
    val ep = BibiVlessWake.Episode(1_000, prev, armedAt = null)
    // Downlink growth of 513 ends the episode and 512 does not. An unarmed episode started at 1
    // 000 expires 12 000 ms later: 13 000 still waits and 13 001 is over.
    assertEquals(Judgement.OVER, BibiVlessWake.judge(ep, 2_000, 10_000, 5_513).first)
    assertEquals(Judgement.WAIT, BibiVlessWake.judge(ep, 13_000, 10_500, 5_512).first)
    assertEquals(Judgement.OVER, BibiVlessWake.judge(ep, 13_001, 10_500, 5_512).first)
  }

  @Test
  fun carriedTrafficAddsStoppedEnginesAndIgnoresNegatives() {
    val c = BibiCarriedTraffic()
    c.engineStopped(100, 200)
    c.engineStopped(-5, 50)
    // The negative stop value and the negative live value are both ignored: 100 + 10 and 200 + 50.
    // Calling total again gives the same pair, so reading adds nothing.
    assertEquals(110L to 250L, c.total(10, -1))
    assertEquals(110L to 250L, c.total(10, -1))
  }
}
