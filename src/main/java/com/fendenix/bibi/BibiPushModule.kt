/*
 * Gives JS the push journal and lets other code send push events into JS. Each new module instance
 * stores its React context in the shared live field. invalidate clears that field only if no newer
 * instance has replaced it. emit sends device events through whichever context is live, so a
 * caller needs no module instance.
 */
package com.fendenix.bibi

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.module.annotations.ReactModule

/**
 * Push для JS: журнал сообщений и события от [BibiFcmService].
 */
@ReactModule(name = BibiPushModule.NAME)
class BibiPushModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  init {
    // The instance created last wins, whatever happened to earlier ones.
    live = reactContext
  }

  override fun getName(): String = NAME

  override fun invalidate() {
    // The identity check keeps a newer instance's context when an older instance is invalidated
    // after it was created.
    if (live === reactContext) live = null
    super.invalidate()
  }

  /** Отдаёт JS журнал push (`{mid, stage, at}` по порядку) и очищает его. */
  @ReactMethod
  fun takeJournal(promise: Promise) {
    // take clears the stored journal before the conversion below, so entries are handed to this
    // promise once and not again.
    val journal = BibiPush.take(reactContext)
    val out = Arguments.createArray()
    for (i in 0 until journal.length()) {
      val entry = journal.getJSONObject(i)
      out.pushMap(Arguments.createMap().apply {
        putString("mid", entry.getString("mid"))
        putString("stage", entry.getString("stage"))
        // The bridge map has no long type, so epoch milliseconds go as a double, which holds them
        // exactly.
        putDouble("at", entry.getLong("at").toDouble())
      })
    }
    promise.resolve(out)
  }

  companion object {
    const val NAME = "BibiPush"

    /** Контекст живого модуля; null — JS не запущен. */
    @Volatile private var live: ReactApplicationContext? = null

    /** Событие устройства в JS; false — нет живого экземпляра React. */
    fun emit(event: String, payload: Any?): Boolean {
      val context = live ?: return false
      // A context that is still stored but has no running React instance also gives false, and
      // nothing is sent.
      if (!context.hasActiveReactInstance()) return false
      context.emitDeviceEvent(event, payload)
      return true
    }
  }
}
