/*
 * Pins the schedule BibiVlessReturn keeps for moving from a fallback method back to VLESS. Times
 * are milliseconds counted from zero, with min as one minute. After onFallback the first probe is
 * due ten minutes later. Two successful probes in a row, one minute apart, give RETURN; a failed
 * probe waits a full step again. Losing VLESS within thirty minutes of a return raises step, up to
 * 3, and a stable link resets it. nextAt is null when no attempt is pending.
 */
package com.fendenix.bibi

import com.fendenix.bibi.BibiVlessReturn.Decision
import org.junit.Assert.*
import org.junit.Test

class BibiVlessReturnRulesTest {
  private val min = 60_000L

  @Test
  fun twoSuccessfulProbesInARowAreNeededToReturn() {
    val r = BibiVlessReturn()
    r.onFallback(0)
    // Due exactly at ten minutes, not a millisecond earlier.
    assertFalse(r.due(10 * min - 1, false))
    assertTrue(r.due(10 * min, false))
    assertEquals(Decision.WAIT, r.onProbe(true, 10 * min))
    assertEquals(11 * min, r.nextAt)
    assertEquals(Decision.RETURN, r.onProbe(true, 11 * min))
    assertNull(r.nextAt)
  }

  @Test
  fun failedProbeEndsTheStreakAndWaitsAFullStep() {
    val r = BibiVlessReturn()
    r.onFallback(0)
    r.onProbe(true, 10 * min)
    assertEquals(Decision.WAIT, r.onProbe(false, 11 * min))
    // The failure at 11 min pushes the next probe ten minutes on, to 21. The earlier success no
    // longer counts, so the probe at 21 only waits.
    assertEquals(21 * min, r.nextAt)
    assertEquals(Decision.WAIT, r.onProbe(true, 21 * min))
  }

  @Test
  fun earlyLossAfterAReturnClimbsTheBackoffUpToTheCap() {
    val r = BibiVlessReturn()
    for (expected in listOf(1, 2, 3, 3)) {
      r.onReturned(0)
      // A loss 29 minutes after the return counts as early and climbs one step each round. The
      // fourth round stays at 3.
      r.onVlessLost(29 * min)
      assertEquals(expected, r.step)
    }
    // A late loss does not climb.
    val late = BibiVlessReturn()
    late.onReturned(0)
    late.onVlessLost(30 * min)
    assertEquals(0, late.step)
  }

  @Test
  fun ensureScheduledClosesTheReturnAndKeepsAnExistingAttempt() {
    val r = BibiVlessReturn()
    r.onReturned(0)
    r.ensureScheduled(min)
    // Scheduling at 1 min sets the attempt 20 minutes later, at 21. Calling again at 5 min keeps
    // 21 instead of pushing it back.
    assertEquals(min + 20 * min, r.nextAt)
    r.ensureScheduled(5 * min)
    assertEquals(21 * min, r.nextAt)
  }

  @Test
  fun stableLifetimeResetsTheBackoffOncePerReturn() {
    val r = BibiVlessReturn()
    r.onReturned(0)
    r.onVlessLost(min)
    r.onReturned(2 * min)
    // At 31 min step is still 1; the second stable note at 32 min resets it to 0. The loss at 33
    // min comes 31 minutes after the return, so it does not climb.
    r.noteStable(31 * min)
    assertEquals(1, r.step)
    r.noteStable(32 * min)
    assertEquals(0, r.step)
    r.onVlessLost(33 * min)
    assertEquals(0, r.step)
  }

  @Test
  fun asleepDefersADueAttemptWithoutDroppingIt() {
    val r = BibiVlessReturn()
    assertFalse(r.due(0, false))
    r.onFallback(0)
    // Asleep only postpones the attempt: nextAt stays at 10 min, and the attempt is due as soon as
    // the device is awake.
    assertFalse(r.due(20 * min, true))
    assertEquals(10 * min, r.nextAt)
    assertTrue(r.due(20 * min, false))
  }
}
