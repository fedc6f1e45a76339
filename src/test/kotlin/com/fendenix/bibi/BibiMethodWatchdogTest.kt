/*
 * Tests BibiMethodWatchdog, which decides from timed events when the running method should be
 * switched, path-checked, renewed or counted as being in an outage. Each test feeds status
 * changes, traffic samples, path-check results and network changes with explicit millisecond
 * times. It then asks the due and too-long questions at chosen instants, so every expected result
 * follows from those times and the switch delay.
 */
package com.fendenix.bibi

import com.fendenix.bibi.BibiTunnelStatus.DOWN
import com.fendenix.bibi.BibiTunnelStatus.ESTABLISHING
import com.fendenix.bibi.BibiTunnelStatus.UP
import org.junit.Assert.*
import org.junit.Test

class BibiMethodWatchdogTest {
  /** A method that came up at 0; with [demandAt], 600 bytes went out then and nothing came back. */
  private fun up(switchAfterMs: Long = 20_000, demandAt: Long? = null) = BibiMethodWatchdog(switchAfterMs).apply {
    onMethodStarting()
    onMethodStarted(0)
    onStatus(UP, 0)
    if (demandAt != null) {
      // Zero counters at 0 set a baseline, so the sample at demandAt shows 600 bytes out and none
      // back.
      onTraffic(0, 0, 0)
      onTraffic(600, 0, demandAt)
    }
  }

  @Test
  fun aDownMethodSwitchesAfterTheSwitchDelayOrAtOnceAfterAFailedPathCheck() {
    val w = BibiMethodWatchdog(20_000)
    w.onMethodStarting()
    assertFalse(w.shouldSwitch(60_000, true))
    w.onMethodStarted(1_000)
    assertFalse(w.shouldSwitch(20_999, true))
    // The down clock runs from onMethodStarted at 1,000, so the first switch time is 1,000 +
    // 20,000 = 21,000. Before onMethodStarted, nothing counts.
    assertTrue(w.shouldSwitch(21_000, true))
    // Without a network the down clock restarts.
    assertFalse(w.shouldSwitch(30_000, false))
    assertFalse(w.shouldSwitch(49_999, true))
    // Having no network at 30,000 restarts the clock there, so the switch comes at 50,000.
    assertTrue(w.shouldSwitch(50_000, true))
    w.onStatus(UP, 51_000)
    assertFalse(w.shouldSwitch(200_000, true))
    // DOWN starts no down clock; ESTABLISHING does.
    w.onStatus(DOWN, 52_000)
    assertFalse(w.shouldSwitch(200_000, true))
    w.onStatus(ESTABLISHING, 60_000)
    assertFalse(w.shouldSwitch(79_999, true))
    assertTrue(w.shouldSwitch(80_000, true))

    val failed = up().apply { onPathCheck(false, 5_000); onStatus(ESTABLISHING, 6_000) }
    // A failed path check followed by ESTABLISHING switches at once, without waiting for the
    // delay.
    assertTrue(failed.shouldSwitch(6_000, true))
    // A failure on a network since left behind does not count.
    val moved = up().apply { onPathCheck(false, 5_000); onNetworkChanged(5_500); onStatus(ESTABLISHING, 6_000) }
    assertFalse(moved.shouldSwitch(25_999, true))
    // The clock runs from ESTABLISHING at 6,000, which gives 26,000.
    assertTrue(moved.shouldSwitch(26_000, true))
  }

  @Test
  fun aPathCheckIsDueHalfTheSwitchDelayIntoDemandAndThreeSecondsAfterTheLastCheck() {
    val w = up(demandAt = 1_000)
    assertFalse(w.pathCheckDue(10_999, true))
    assertFalse(w.pathCheckDue(11_000, false))
    // Demand began at 1,000 and half of 20,000 is 10,000, so the first check is due at 11,000, and
    // only with a network.
    assertTrue(w.pathCheckDue(11_000, true))
    w.onPathCheck(false, 11_000)
    assertFalse(w.pathCheckDue(13_999, true))
    // The next check is due at 11,000 + 3,000 = 14,000.
    assertTrue(w.pathCheckDue(14_000, true))
    // A network change holds checks for 10 s.
    w.onNetworkChanged(14_000)
    assertFalse(w.pathCheckDue(23_999, true))
    assertTrue(w.pathCheckDue(24_000, true))
    // Half of a 5 s delay is raised to the 5 s minimum.
    val short = up(switchAfterMs = 5_000, demandAt = 1_000)
    assertFalse(short.pathCheckDue(5_999, true))
    assertTrue(short.pathCheckDue(6_000, true))
  }

  @Test
  fun anUpMethodIsSilentTooLongAfterTwoFailedChecksOrAStandingSuspicion() {
    val w = up(demandAt = 1_000).apply { onPathCheck(false, 11_000); onPathCheck(false, 14_000) }
    assertFalse(w.silentTooLong(20_999, true))
    assertFalse(w.silentTooLong(21_000, false))
    // With two failures the answer turns true at 21,000, and only with a network. It was the
    // failed checks that decided this, not the data guard.
    assertTrue(w.silentTooLong(21_000, true))
    assertFalse(w.lastSilentByDataGuard())
    // One failure waits the switch delay plus 10 s grace from the failure.
    val one = up(demandAt = 1_000).apply { onPathCheck(false, 11_000) }
    assertFalse(one.silentTooLong(40_999, true))
    // The time works out as 11,000 + 20,000 + 10,000 = 41,000.
    assertTrue(one.silentTooLong(41_000, true))
    // 1 KiB back is a sign of life and clears the suspicion.
    one.onTraffic(600, 1_024, 41_000)
    assertFalse(one.silentTooLong(90_000, true))
  }

  @Test
  fun aDueRenewComesBeforeSwitchingAndOnlyOncePerDemand() {
    val w = up(demandAt = 1_000).apply { onPathCheck(false, 11_000); onPathCheck(false, 14_000) }
    w.canRenew = true
    // Failed checks lead to a renew only for a single method.
    assertFalse(w.renewDue(21_000, true))
    assertTrue(w.silentTooLong(21_000, true))
    w.single = true
    // A single method with canRenew gets a renew first, and silentTooLong stays false while that
    // renew is due.
    assertTrue(w.renewDue(21_000, true))
    assertFalse(w.silentTooLong(21_000, true))
    w.onRenewed(21_000)
    assertFalse(w.renewDue(21_000, true))
    // Checks then wait half the switch delay from the renew.
    assertFalse(w.pathCheckDue(30_999, true))
    // Checks resume at 21,000 + 10,000 = 31,000.
    assertTrue(w.pathCheckDue(31_000, true))
    // A failed renew is not tried again on the same demand; the data guard then decides.
    val failed = up(demandAt = 1_000).apply { canRenew = true; onTraffic(800, 0, 10_000); onPathCheck(true, 11_000) }
    // The check at 11,000 answers while 200 more bytes went out at 10,000 with nothing back. That
    // counts as an answer without data, so a renew is due.
    assertTrue(failed.renewDue(11_000, true))
    failed.onRenewFailed()
    assertFalse(failed.renewDue(12_000, true))
    failed.onTraffic(1_000, 0, 13_000)
    failed.onPathCheck(true, 14_000)
    // The data guard fires at 1,000 + 20,000 + 15,000 = 36,000.
    assertTrue(failed.silentTooLong(36_000, true))
  }

  @Test
  fun twoChecksAnsweredWithoutDataLeaveTheSwitchToTheDataGuard() {
    val w = up(demandAt = 1_000)
    w.onTraffic(800, 0, 10_000)
    w.onPathCheck(true, 11_000)
    w.onTraffic(1_000, 0, 13_000)
    w.onPathCheck(true, 14_000)
    // After two checks answered without data, no further check is due.
    assertFalse(w.pathCheckDue(36_000, true))
    // The guard waits the switch delay plus 15 s from demand start.
    assertFalse(w.silentTooLong(35_999, true))
    assertTrue(w.silentTooLong(36_000, true))
    assertTrue(w.lastSilentByDataGuard())
    // An answer counts as "without data" only while something was sent in the last 6 s.
    assertTrue(up(demandAt = 1_000).apply { onPathCheck(true, 7_000) }.pathSuspect())
    // The last bytes went out at 1,000, so 7,000 is exactly 6 s later and still counts, while
    // 7,001 does not.
    assertFalse(up(demandAt = 1_000).apply { onPathCheck(true, 7_001) }.pathSuspect())
  }

  @Test
  fun onlyTimeWithANetworkCountsTowardTheOutageCapAndAProofWhileUpEndsIt() {
    val w = up()
    w.onPathCheck(false, 1_000)
    assertFalse(w.outageTooLong(31_000, false))
    // The 19 s without a network are skipped.
    assertFalse(w.outageTooLong(50_000, true))
    assertFalse(w.outageTooLong(79_999, true))
    // Without skipping the 19,000 ms with no network, the cap would have been hit at 61,000.
    assertTrue(w.outageTooLong(80_000, true))
    w.onStatus(DOWN, 80_000)
    // A proof while DOWN does not end the outage. The same proof once UP does, and returns true.
    assertFalse(w.onOutageProof(true, 80_000))
    w.onStatus(UP, 81_000)
    assertTrue(w.onOutageProof(true, 81_000))
    assertFalse(w.outageTooLong(200_000, true))
  }

  @Test
  fun twoUpsInARowWithoutDataAskForASwitch() {
    val w = BibiMethodWatchdog(20_000).apply { onMethodStarting(); onMethodStarted(0) }
    // Only a down-to-up edge counts, and the first up of a method counts zero.
    assertFalse(w.onStatus(UP, 1_000))
    assertFalse(w.onStatus(UP, 2_000))
    w.onStatus(ESTABLISHING, 3_000)
    assertFalse(w.onStatus(UP, 4_000))
    w.onStatus(ESTABLISHING, 5_000)
    // The first up at 1,000 counts zero and the repeated up at 2,000 is not an edge. So the ups at
    // 4,000 and 6,000 are the two that trigger the switch request.
    assertTrue(w.onStatus(UP, 6_000))
    // The count restarts after a trigger, and a life that moved 8 KiB resets it.
    w.onStatus(ESTABLISHING, 7_000)
    assertFalse(w.onStatus(UP, 8_000))
    w.onRxSample(0)
    w.onRxSample(8_192)
    w.onStatus(ESTABLISHING, 9_000)
    // The rx rise from 0 to 8,192 bytes resets the count, so this up does not trigger.
    assertFalse(w.onStatus(UP, 10_000))
    // A life lasting 180 s also resets it.
    assertEquals(0, BibiMethodWatchdog.noDataUps(1, 0, 180_000, false))
    // 8,191 bytes and 179,999 ms each fall just short of their limits, so the count goes from 1 to
    // 2.
    assertEquals(2, BibiMethodWatchdog.noDataUps(1, 8_191, 179_999, false))
  }

  @Test
  fun theGuardCircleIsDoneAfterOneSwitchPerMethodUntilLifeOrANewNetwork() {
    val w = up(demandAt = 1_000)
    assertFalse(w.guardCircleDone(0))
    w.noteGuardSwitch()
    assertFalse(w.guardCircleDone(2))
    w.noteGuardSwitch()
    // With 2 methods, the circle is done after two guard switches.
    assertTrue(w.guardCircleDone(2))
    w.onNetworkChanged(2_000)
    assertFalse(w.guardCircleDone(2))
    w.noteGuardSwitch()
    w.noteGuardSwitch()
    w.onTraffic(600, 1_024, 3_000)
    // Both a network change and 1,024 bytes received clear the switch count.
    assertFalse(w.guardCircleDone(2))
  }

  @Test
  fun theSwitchDelayIsClampedTo5To120sAndDefaultsTo20s() {
    for (unset in listOf(null, 0L, -1L)) assertEquals(20_000L, BibiMethodWatchdog.clampSwitchAfter(unset))
    assertEquals(5_000L, BibiMethodWatchdog.clampSwitchAfter(4_999))
    assertEquals(30_000L, BibiMethodWatchdog.clampSwitchAfter(30_000))
    // Out-of-range values are clamped to the nearest limit, while null, 0 and negative values mean
    // the 20,000 default.
    assertEquals(120_000L, BibiMethodWatchdog.clampSwitchAfter(120_001))
  }
}
