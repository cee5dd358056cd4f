/*
 * Reads and writes PhpMarkNotificationReadRequest as a JSON object whose user_id and
 * notification_id are both required. fromJson keeps each value in a nullable local while scanning
 * keys in any order, then checks both after the object closes. toJson writes the two keys in fixed
 * order.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

public class PhpMarkNotificationReadRequestJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<PhpMarkNotificationReadRequest>() {
  private val options: JsonReader.Options = JsonReader.Options.of("user_id", "notification_id")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "userId")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType,
      emptySet(), "notificationId")

  /**
   * Capacity 52 matches the label length: 21 + 30 + 1 characters.
   */
  override fun toString(): String = buildString(52) {
      append("GeneratedJsonAdapter(").append("PhpMarkNotificationReadRequest").append(')')
  }

  override fun fromJson(reader: JsonReader): PhpMarkNotificationReadRequest {
    var userId: String? = null
    var notificationId: Long? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // A repeated key overwrites the earlier value; -1 marks a key not in options, and its name
      // and value are both skipped.
      when (reader.selectName(options)) {
        0 -> userId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("userId",
            "user_id", reader)
        1 -> notificationId = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("notificationId",
            "notification_id", reader)
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // A key that never appeared fails here with missingProperty, whereas a present null already
    // failed with unexpectedNull.
    return PhpMarkNotificationReadRequest(
        userId = userId ?: throw Util.missingProperty("userId", "user_id", reader),
        notificationId = notificationId ?: throw Util.missingProperty("notificationId",
            "notification_id", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value: PhpMarkNotificationReadRequest?) {
    // A null request is refused; callers that need null output wrap the adapter with nullSafe().
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("user_id")
    stringAdapter.toJson(writer, value.userId)
    writer.name("notification_id")
    longAdapter.toJson(writer, value.notificationId)
    writer.endObject()
  }
}
