/*
 * Pins the text rules for diagnostic notes and exit reports, and the note and status bookkeeping
 * in BibiTunnelState. safe flattens a line, masks identifiers and long tokens, and caps the result
 * at 180 characters. attempt, failure and failureText build short error lines from exceptions and
 * messages. BibiExitReasons describes earlier process exits and takes the head of a Go panic from
 * a crash log. BibiTunnelState is a shared object, so tests reset it with resetForConnect and
 * remove any listener they add.
 */
package com.fendenix.bibi

import android.app.ApplicationExitInfo
import java.io.IOException
import org.junit.Assert.*
import org.junit.Test

class NotesRulesTest {
  @Test
  fun safeNotesFlattenLinesAndMaskUuidsAndLongTokens() {
    // Newlines and carriage returns become spaces and the ends are trimmed. A UUID and a
    // 16-character run of letters, digits, underscore and hyphen are each masked to …, while the
    // 15-character run stays.
    val raw = "  id 123e4567-e89b-12d3-a456-426614174000 fail\nkey=abcdefghij_-1234 short=abcdefghij_-123\r "
    assertEquals("id … fail key=… short=abcdefghij_-123", BibiDiagnosticNotes.safe(raw))
  }

  @Test
  fun safeNotesAreCutToMaxLengthIncludingTheEllipsis() {
    // 180 characters fit once the trailing space is trimmed. 210 characters are cut to 179 plus
    // the ellipsis, 180 in all.
    val exact = "ab ".repeat(60)
    assertEquals(exact.trim(), BibiDiagnosticNotes.safe(exact))
    val long = "ab ".repeat(70)
    assertEquals(long.take(179) + "…", BibiDiagnosticNotes.safe(long))
  }

  @Test
  fun attemptsAndFailuresCleanAnErrorOrSayItIsMissing() {
    val token = "x".repeat(20)
    // A passed attempt ignores its error. On a failure, an empty or null error becomes a fixed
    // phrase, and a given error goes through safe, which masks the 20-character token.
    assertEquals("vless tcp: прошёл за 42 мс", BibiDiagnosticNotes.attempt("tcp", true, 42, "ignored"))
    assertEquals("vless tcp: не прошёл за 7 мс — причина не сообщена", BibiDiagnosticNotes.attempt("tcp", false, 7, ""))
    assertEquals("vless tcp: не прошёл за 7 мс — причина не сообщена", BibiDiagnosticNotes.attempt("tcp", false, 7, null))
    assertEquals("vless tcp: не прошёл за 7 мс — bad …", BibiDiagnosticNotes.attempt("tcp", false, 7, "bad\n$token"))
    // failure appends the cleaned error after a colon only when one is given.
    assertEquals("отказ", BibiDiagnosticNotes.failure("отказ", null))
    assertEquals("отказ", BibiDiagnosticNotes.failure("отказ", ""))
    assertEquals("отказ: bad …", BibiDiagnosticNotes.failure("отказ", "bad\n$token"))
  }

  @Test
  fun failureTextNamesTheOuterClassTheFirstErrnoAndTheFirstMessage() {
    val errno = RuntimeException("connect failed: ECONNREFUSED (Connection refused); EIO")
    // The outer exception has no message. The text is built from the outer class name, the first
    // errno code found down the chain and the first message, with the local from-address removed.
    val outer = IOException(null, IOException("failed to connect to /1.2.3.4 (port 443) from /10.0.0.2 (port 5555) after 9ms", errno))
    assertEquals("IOException ECONNREFUSED: failed to connect to /1.2.3.4 (port 443) after 9ms", failureText(outer))
    // A blank message leaves only the class name. In the next case EIO stays inside the message
    // and is not placed after the class name.
    assertEquals("IllegalStateException", failureText(IllegalStateException(" ")))
    assertEquals("IOException: ok EIO", failureText(IOException("ok EIO")))
  }

  @Test
  fun failureTextReadsFourLevelsAndStaysUnder200Characters() {
    // The only message sits five levels deep, past the four that are read, so only the class name
    // remains.
    val deep = IOException(null, IOException(null, IOException(null, IOException(null, IOException("ETIMEDOUT")))))
    assertEquals("IOException", failureText(deep))
    // A 300-character message is cut so that the whole text is exactly 200 characters.
    val long = failureText(IOException("x".repeat(300)))
    assertEquals(200, long.length)
    assertTrue(long.startsWith("IOException: xxx"))
  }

  @Test
  fun anExitIsDescribedOnOneLine() {
    // Only the process suffix after the colon is shown. Memory is divided by 1024 and rounded
    // down: 153 600 gives 150, 1 023 gives 0. The description is flattened to single spaces.
    assertEquals("прошлый процесс :vpn завершён: CRASH, код 3, важность 100, память pss 150 МБ, rss 0 МБ, время 1700 — a b c",
      BibiExitReasons.describe(1700, ApplicationExitInfo.REASON_CRASH, 3, 100, "com.app:vpn", 153600, 1023, " a\n\tb  c "))
    // With no process suffix, zero memory and a blank description, those parts are left out.
    assertEquals("прошлый процесс завершён: ANR, код 0, важность 400, время 5",
      BibiExitReasons.describe(5, ApplicationExitInfo.REASON_ANR, 0, 400, "com.app", 0, 0, "  "))
    // A long description is cut to 120 characters.
    assertTrue(BibiExitReasons.describe(5, 0, 0, 0, null, 0, 2048, "y".repeat(200))
      .endsWith("rss 2 МБ, время 5 — " + "y".repeat(120)))
  }

  @Test
  fun exitReasonsHaveNamesAndUnknownCodesShowTheirValue() {
    assertEquals("USER_REQUESTED", BibiExitReasons.reasonName(ApplicationExitInfo.REASON_USER_REQUESTED))
    // An unknown code shows as UNKNOWN with its number in parentheses.
    assertEquals("UNKNOWN(999)", BibiExitReasons.reasonName(999))
  }

  @Test
  fun thePanicHeadStartsAtTheFirstMarkerAndKeepsTwelveLines() {
    val frames = (1..20).map { "  frame$it  " }
    // The head starts at the first marker line, here fatal error, and keeps that line plus eleven
    // trimmed frames joined by " | ". The later panic line is never reached.
    assertEquals("fatal error: boom | " + (1..11).joinToString(" | ") { "frame$it" },
      BibiExitReasons.panicHead((listOf("log line", "fatal error: boom") + frames + "panic: later").joinToString("\n")))
    // A marker on the last line gives a one-line head; a log with no marker gives null.
    assertEquals("SIGSEGV: x", BibiExitReasons.panicHead("ok\nSIGSEGV: x"))
    assertNull(BibiExitReasons.panicHead("all good\nstill good"))
  }

  @Test
  fun onlyUpAndDownClearTheErrorAndOnlyAChangeNotifies() {
    val state = BibiTunnelState
    fun error() = state.errorCode to state.errorClass
    val cleared = null to BibiErrorClass.NONE
    // Reset before the listener is added, so the reset's own status change is not recorded.
    state.resetForConnect()
    val seen = ArrayList<BibiTunnelStatus>()
    val listener = BibiTunnelState.Listener { seen += it }
    state.addListener(listener)
    try {
      state.setFailure("first", BibiErrorClass.TIMEOUT, "n")
      state.setFailure("second", BibiErrorClass.DNS, "n")
      // A second failure overwrites the first error. HANDSHAKE_OK and ESTABLISHING then leave it
      // in place; only UP, DOWN and resetForConnect clear it.
      assertEquals("second" to BibiErrorClass.DNS, error())
      state.setStatus(BibiTunnelStatus.HANDSHAKE_OK)
      state.setStatus(BibiTunnelStatus.ESTABLISHING)
      assertEquals("second" to BibiErrorClass.DNS, error())
      state.setStatus(BibiTunnelStatus.UP)
      // A repeated UP gives no event, and neither does a second FAILED, as the seen list shows.
      state.setStatus(BibiTunnelStatus.UP)
      assertEquals(cleared, error())
      state.setFailure("third", BibiErrorClass.BLOCKED, "n")
      state.setStatus(BibiTunnelStatus.DOWN)
      assertEquals(cleared, error())
      state.setFailure("fourth", BibiErrorClass.BLOCKED, "n")
      // resetForConnect also sets status to ESTABLISHING, the last event seen.
      state.resetForConnect()
      assertEquals(cleared, error())
      assertEquals("FAILED HANDSHAKE_OK ESTABLISHING UP FAILED DOWN FAILED ESTABLISHING", seen.joinToString(" "))
    } finally {
      // Removed even when an assertion fails, because BibiTunnelState is shared with other tests.
      state.removeListener(listener)
    }
  }

  @Test
  fun notesKeepTheNewestEightyAndMoveToThePreviousLinkOnReconnect() {
    // Reset first so notes left by earlier tests do not count.
    BibiTunnelState.resetForConnect()
    (1..81).forEach { BibiTunnelState.addNote("n$it") }
    assertEquals(80, BibiTunnelState.diagnosticNotes.size)
    // Only the newest 80 are kept, so n1 is dropped. Each note carries a prefix before its text.
    assertTrue(BibiTunnelState.diagnosticNotes.first().endsWith(" n2"))
    // Reconnecting clears the current notes and moves them into the export under the previous
    // header, followed by the current header.
    BibiTunnelState.resetForConnect()
    assertEquals(emptyList<String>(), BibiTunnelState.diagnosticNotes)
    // 82 lines: the previous header, the 80 notes n2 to n81, and the current header.
    val tail = BibiTunnelState.exportedNotes.takeLast(82)
    assertEquals(BibiTunnelState.PREVIOUS_HEADER, tail.first())
    assertTrue(tail[1].endsWith(" n2") && tail[80].endsWith(" n81"))
    assertEquals(BibiTunnelState.CURRENT_HEADER, tail.last())
  }

  @Test
  fun rotationAddsAMarkerAndKeepsTheNewestLines() {
    val previous = (1..150).map { "p$it" }
    val current = (1..20).map { "c$it" }
    // With no current notes the same previous list instance is returned.
    assertSame(previous, BibiTunnelState.rotated(previous, emptyList()))
    val rotated = BibiTunnelState.rotated(previous, current)
    // 150 previous notes, one header and 20 current notes make 171. The oldest 11 are dropped,
    // which puts PREVIOUS_MAX_NOTES at 160.
    assertEquals(previous.drop(11) + BibiTunnelState.PREVIOUS_HEADER + current, rotated)
    assertEquals(BibiTunnelState.PREVIOUS_MAX_NOTES, rotated.size)
  }

  @Test
  fun theExportMarksTheCurrentLinkOnlyWhenAPreviousOneExists() {
    // The current header is inserted only when previous notes come before the current ones.
    assertEquals(listOf("c"), BibiTunnelState.exported(emptyList(), listOf("c")))
    assertEquals(listOf("p", BibiTunnelState.CURRENT_HEADER, "c"), BibiTunnelState.exported(listOf("p"), listOf("c")))
  }
}
