/*
 * Builds and parses an im-notification URI, scoped to the app's package, that carries an account
 * and a conversation id. take accepts only the shape that uri builds and clears the intent's data,
 * so the same intent yields a result only once.
 */
package com.galvetia.imdevice

import android.content.Context
import android.content.Intent
import android.net.Uri

/** Opaque activation contract for launching the app from a local notification. */
object NotificationTarget {
  fun uri(context: Context, account: String, conversation: String): Uri =
    Uri.Builder()
      .scheme("im-notification")
      .authority(context.packageName)
      .appendPath("message")
      .appendPath(account)
      .appendPath(conversation)
      .build()

  fun take(context: Context, intent: Intent?): Map<String, String>? {
    val uri = intent?.data ?: return null
    if (uri.scheme != "im-notification" || uri.authority != context.packageName) return null
    val segments = uri.pathSegments
    // Account segments may have up to 4096 characters and conversation ids up to 128; blank values
    // are rejected.
    if (
      segments.size != 3 ||
      segments[0] != "message" ||
      segments[1].isBlank() ||
      segments[1].length > 4096 ||
      segments[2].isBlank() ||
      segments[2].length > 128
    ) return null

    intent.data = null
    return mapOf(
      "account" to segments[1],
      "conversationId" to segments[2],
    )
  }
}
