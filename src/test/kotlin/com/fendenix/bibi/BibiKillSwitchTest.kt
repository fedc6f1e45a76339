/*
 * Tests BibiKillSwitch timing. It covers how much of a hold cap is left during an outage when time
 * without a network is not counted, the once-per-outage alert delay, and the static start-budget
 * and cap checks, which share a 1,000 ms floor.
 */
package com.fendenix.bibi

import org.junit.Assert.*
import org.junit.Test

class BibiKillSwitchTest {
  @Test
  fun timeWithoutNetworkDoesNotCountAgainstTheCap() {
    val ks = BibiKillSwitch()
    assertNull(ks.holdLeftMs(0, 60_000))
    ks.onOutage(0)
    ks.onNetwork(false, 20_000)
    ks.onNetwork(true, 60_000)
    // The outage starts at 0, with no network from 20,000 to 60,000. At 90,000, subtracting the
    // 40,000 paused leaves 50,000 counted, so 10,000 of the 60,000 cap remain.
    assertEquals(10_000L, ks.holdLeftMs(90_000, 60_000))
    // An open pause counts up to now; a repeated "absent" does not move its start.
    ks.onNetwork(false, 100_000)
    ks.onNetwork(false, 110_000)
    // The earlier 40,000 paused plus 20,000 in the open pause makes 60,000 paused, so 60,000 are
    // counted. That leaves 40,000 of a 100,000 cap, and with a 50,000 cap the result stops at 0.
    assertEquals(40_000L, ks.holdLeftMs(120_000, 100_000))
    assertEquals(0L, ks.holdLeftMs(120_000, 50_000))
    ks.onUp()
    assertNull(ks.holdLeftMs(130_000, 60_000))
  }

  @Test
  fun networkAlreadyAbsentAtTheOutageStartsItPaused() {
    val ks = BibiKillSwitch()
    ks.onNetwork(false, 0)
    ks.onOutage(5_000)
    // The pause starts at the outage, 5,000, not at 0, so nothing counts until 30,000.
    assertEquals(60_000L, ks.holdLeftMs(30_000, 60_000))
    ks.onNetwork(true, 30_000)
    assertEquals(50_000L, ks.holdLeftMs(40_000, 60_000))
  }

  @Test
  fun alertDelayIsGivenOncePerOutage() {
    val ks = BibiKillSwitch(60_000)
    ks.onOutage(0)
    ks.onOutage(10_000)
    // The second onOutage keeps the start at 0, so at 45,000 there are 15,000 left.
    assertEquals(15_000L, ks.alertDelayMs(45_000))
    assertNull(ks.alertDelayMs(50_000))
    ks.onUp()
    // Asked before onOutage: the outage starts now and the full delay is returned.
    assertEquals(60_000L, ks.alertDelayMs(200_000))
    ks.onOutage(210_000)
    assertEquals(30_000L, ks.holdLeftMs(230_000, 60_000))
    val late = BibiKillSwitch(60_000)
    late.onOutage(0)
    assertEquals(0L, late.alertDelayMs(90_000))
  }

  @Test
  fun startBudgetIsTheOwnBudgetCappedByWhatIsLeft() {
    assertEquals(30_000L, BibiKillSwitch.startBudgetMs(null, 30_000))
    assertEquals(5_000L, BibiKillSwitch.startBudgetMs(5_000, 30_000))
    assertEquals(1_000L, BibiKillSwitch.startBudgetMs(1_000, 30_000))
    // With less than 1,000 left there is no budget. Otherwise the budget is the smaller of what is
    // left and the own budget.
    assertNull(BibiKillSwitch.startBudgetMs(800, 30_000))
  }

  @Test
  fun capIsReachedBelowTheMinimumHoldStart() {
    assertFalse(BibiKillSwitch.capReached(null))
    assertTrue(BibiKillSwitch.capReached(999))
    assertFalse(BibiKillSwitch.capReached(1_000))
  }
}
