/*
 * Converts CloudItem to and from JSON objects with Moshi, passing each property to Long, Uri, File
 * or String adapters obtained from the Moshi instance. fromJson tracks file, notes and displayName
 * in its bit mask. Every other non-null property is required, and a missing one throws, while file
 * and notes are nullable and stay null when absent. When one of the three is absent, the cached
 * synthetic defaults constructor is invoked by reflection so its declared default applies. toJson
 * writes all ten properties in the order of the options list.
 */
package com.ixvevex.cloud2.model

import android.net.Uri

import java.io.File
import java.lang.reflect.Constructor

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class CloudItemJsonAdapter(moshi: Moshi) : JsonAdapter<CloudItem>() {
    /**
     * selectName returns a key's position in this list; the branch numbers in fromJson and the bits
     * used for file, notes and displayName (indices 2, 4 and 9) depend on this order.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("itemIdInAppDb", "contentUri", "file",
            "rawAttachmentName", "notes", "size", "duration", "mime", "createdDate", "displayName")

    /**
     * This primitive long adapter is shared by itemIdInAppDb, size, duration and createdDate.
     */
    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType, emptySet(),
            "itemIdInAppDb")

    private val uriAdapter: JsonAdapter<Uri> = moshi.adapter(Uri::class.java, emptySet(), "contentUri")

    /**
     * This adapter is nullable, so file accepts JSON null without a check.
     */
    private val fileAdapter: JsonAdapter<File?> = moshi.adapter(File::class.java, emptySet(), "file")

    /**
     * This non-null string adapter is used for rawAttachmentName and mime, while notes and
     * displayName go through nullableStringAdapter instead.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "rawAttachmentName")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(),
            "notes")

    /**
     * The reflectively found constructor is cached after first use; it is volatile so other
     * threads see it once it is set.
     */
    @Volatile
    private var constructorRef: Constructor<CloudItem>? = null

    override fun fromJson(reader: JsonReader): CloudItem {
        var itemIdInAppDb: Long? = null
        var contentUri: Uri? = null
        var file: File? = null
        var rawAttachmentName: String? = null
        var notes: String? = null
        var size: Long? = null
        var duration: Long? = null
        var mime: String? = null
        var createdDate: Long? = null
        var displayName: String? = null
        reader.beginObject()
        // Only bits 2, 4 and 9, for file, notes and displayName, are ever cleared; presence of the
        // required properties is checked by testing for null instead.
        var mask = -1
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown keys and their values are skipped, so extra fields do not make
                    // parsing fail.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // A JSON null for this or any other non-null property throws at once, and a
                    // repeated key overwrites the earlier value.
                    itemIdInAppDb = longAdapter.fromJson(reader)
                    if (itemIdInAppDb == null) {
                        throw Util.unexpectedNull("itemIdInAppDb",
                                "itemIdInAppDb", reader)
                    }
                }
                1 -> {
                    contentUri = uriAdapter.fromJson(reader)
                    if (contentUri == null) {
                        throw Util.unexpectedNull("contentUri", "contentUri", reader)
                    }
                }
                2 -> {
                    // There is no null check here, so a JSON null file leaves null.
                    file = fileAdapter.fromJson(reader)
                    mask = mask and 0x4.inv()
                }
                3 -> {
                    rawAttachmentName = stringAdapter.fromJson(reader)
                    if (rawAttachmentName == null) {
                        throw Util.unexpectedNull("rawAttachmentName",
                                "rawAttachmentName", reader)
                    }
                }
                4 -> {
                    notes = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0x10.inv()
                }
                5 -> {
                    size = longAdapter.fromJson(reader)
                    if (size == null) {
                        throw Util.unexpectedNull("size", "size", reader)
                    }
                }
                6 -> {
                    duration = longAdapter.fromJson(reader)
                    if (duration == null) {
                        throw Util.unexpectedNull("duration", "duration", reader)
                    }
                }
                7 -> {
                    mime = stringAdapter.fromJson(reader)
                    if (mime == null) {
                        throw Util.unexpectedNull("mime", "mime", reader)
                    }
                }
                8 -> {
                    createdDate = longAdapter.fromJson(reader)
                    if (createdDate == null) {
                        throw Util.unexpectedNull("createdDate", "createdDate", reader)
                    }
                }
                9 -> {
                    displayName = nullableStringAdapter.fromJson(reader)
                    // The bit is cleared even when the value read is null, so an explicit null is
                    // kept instead of being replaced by the default.
                    mask = mask and 0x200.inv()
                }
            }
        }
        reader.endObject()
        // 0xFFFFFDEB is -1 with bits 2, 4 and 9 cleared, which holds exactly when file, notes and
        // displayName appeared. Example: a complete object without displayName keeps bit 9 set and
        // goes to the reflective branch.
        if (mask == 0xFFFFFDEB.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            return CloudItem(
                    itemIdInAppDb = itemIdInAppDb ?:
                            throw Util.missingProperty("itemIdInAppDb", "itemIdInAppDb", reader),
                    contentUri =
                            contentUri ?: throw Util.missingProperty("contentUri", "contentUri", reader),
                    file = file,
                    rawAttachmentName = rawAttachmentName ?: throw Util.missingProperty("rawAttachmentName",
                            "rawAttachmentName", reader),
                    notes = notes,
                    size = size ?: throw Util.missingProperty("size", "size", reader),
                    duration =
                            duration ?: throw Util.missingProperty("duration", "duration", reader),
                    mime = mime ?: throw Util.missingProperty("mime", "mime", reader),
                    createdDate =
                            createdDate ?: throw Util.missingProperty("createdDate", "createdDate", reader),
                    displayName = displayName
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor
            val localConstructor: Constructor<CloudItem> = this.constructorRef ?:
            CloudItem::class.java.getDeclaredConstructor(Long::class.javaPrimitiveType,
                    Uri::class.java, File::class.java, String::class.java,
                    String::class.java, Long::class.javaPrimitiveType,
                    Long::class.javaPrimitiveType, String::class.java,
                    Long::class.javaPrimitiveType, String::class.java,
                    Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            // Arguments are evaluated left to right, so if several required properties are
            // missing, the first one in this order is reported. Each bit still set in the mask makes
            // the constructor use the default for that property, and the trailing null fills the
            // marker parameter.
            return localConstructor.newInstance(
                    itemIdInAppDb ?: throw Util.missingProperty("itemIdInAppDb", "itemIdInAppDb", reader),
                    contentUri ?: throw Util.missingProperty("contentUri", "contentUri", reader),
                    file,
                    rawAttachmentName ?: throw Util.missingProperty("rawAttachmentName",
                            "rawAttachmentName", reader),
                    notes,
                    size ?: throw Util.missingProperty("size", "size", reader),
                    duration ?: throw Util.missingProperty("duration", "duration", reader),
                    mime ?: throw Util.missingProperty("mime", "mime", reader),
                    createdDate ?: throw Util.missingProperty("createdDate", "createdDate", reader),
                    displayName,
                    mask,
                    null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: CloudItem?) {
        // Null values throw rather than being written as JSON null; wrap the adapter with nullSafe
        // for nullable use.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Keys are written in the same order as options, each through the same adapter that reads
        // it back.
        writer.beginObject()
        writer.name("itemIdInAppDb")
        longAdapter.toJson(writer, value_.itemIdInAppDb)
        writer.name("contentUri")
        uriAdapter.toJson(writer, value_.contentUri)
        writer.name("file")
        fileAdapter.toJson(writer, value_.file)
        writer.name("rawAttachmentName")
        stringAdapter.toJson(writer, value_.rawAttachmentName)
        writer.name("notes")
        nullableStringAdapter.toJson(writer, value_.notes)
        writer.name("size")
        longAdapter.toJson(writer, value_.size)
        writer.name("duration")
        longAdapter.toJson(writer, value_.duration)
        writer.name("mime")
        stringAdapter.toJson(writer, value_.mime)
        writer.name("createdDate")
        longAdapter.toJson(writer, value_.createdDate)
        writer.name("displayName")
        nullableStringAdapter.toJson(writer, value_.displayName)
        writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(CloudItem)"
    }
}
