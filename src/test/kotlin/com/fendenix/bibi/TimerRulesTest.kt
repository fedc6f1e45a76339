package com.fendenix.bibi

import org.junit.Assert.*
import org.junit.Test

class TimerRulesTest {
  private class FakeHandle : BibiCapTimer.Handle {
    var cancelled = false
    override var done = false
    override fun cancel() { cancelled = true }
  }

  private val handles = mutableListOf<Pair<Long, FakeHandle>>()
  private val timer = BibiCapTimer { delay -> FakeHandle().also { handles += delay to it } }

  @Test
  fun pendingTimerIsNotReArmed() {
    timer.arm(5_000, true)
    timer.arm(3_000, true)
    assertEquals(listOf(5_000L), handles.map { it.first })
    handles[0].second.done = true
    assertFalse(timer.pending)
    timer.arm(3_000, true)
    assertEquals(listOf(5_000L, 3_000L), handles.map { it.first })
  }

  @Test
  fun timerIsCancelledWithoutNetworkOrCap() {
    timer.arm(5_000, true)
    timer.arm(5_000, false)
    assertTrue(handles[0].second.cancelled)
    assertFalse(timer.pending)
    timer.arm(5_000, true)
    timer.arm(null, true)
    assertTrue(handles[1].second.cancelled)
    assertEquals(2, handles.size)
  }

  @Test
  fun firedReArmsEvenIfTheOldHandleIsNotDone() {
    timer.arm(5_000, true)
    timer.fired(2_000, true)
    assertEquals(listOf(5_000L, 2_000L), handles.map { it.first })
    assertTrue(timer.pending)
    timer.fired(2_000, false)
    assertEquals(2, handles.size)
    assertFalse(timer.pending)
  }

  @Test
  fun awakeWindowOnlyEverExtendsForward() {
    val w = BibiAwakeWindow()
    assertEquals(1_000L, w.extend(0, 1_000))
    assertNull(w.extend(400, 600))
    assertNull(w.extend(400, 500))
    assertEquals(600L, w.extend(500, 600))
    w.released()
    assertEquals(100L, w.extend(0, 100))
  }
}
