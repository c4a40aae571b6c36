// Stand-in for the promise React Native's bridge hands a @ReactMethod: it keeps the first
// outcome for the caller to wait for. Tests and the example only.
package com.telbevia.host

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/** A resolved value (code null) or a rejection's code and message. */
data class Outcome(val code: String?, val value: Any?)

class HostPromise : Promise {
  private val outcome = CompletableFuture<Outcome>()

  fun await(): Outcome = outcome.get(20, TimeUnit.SECONDS)

  override fun resolve(value: Any?) {
    outcome.complete(Outcome(null, value))
  }

  override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) {
    outcome.complete(Outcome(code, message ?: throwable?.toString()))
  }

  override fun reject(code: String, message: String?) = reject(code, message, null, null)
  override fun reject(code: String, throwable: Throwable?) = reject(code, null, throwable, null)
  override fun reject(code: String, message: String?, throwable: Throwable?) =
    reject(code, message, throwable, null)
  override fun reject(throwable: Throwable) = reject(null, null, throwable, null)
  override fun reject(throwable: Throwable, userInfo: WritableMap) = reject(null, null, throwable, userInfo)
  override fun reject(code: String, userInfo: WritableMap) = reject(code, null, null, userInfo)
  override fun reject(code: String, throwable: Throwable?, userInfo: WritableMap) =
    reject(code, null, throwable, userInfo)
  override fun reject(code: String, message: String?, userInfo: WritableMap) =
    reject(code, message, null, userInfo)
  override fun reject(message: String) = reject(null, message, null, null)
}
