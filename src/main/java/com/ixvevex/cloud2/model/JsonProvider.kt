package com.ixvevex.cloud2.model

import android.net.Uri
import java.io.File
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.Json

/** The kotlinx Json that CloudItem is written and read with. */
object JsonProvider {
    private val json = Json { ignoreUnknownKeys = true }

    fun get(): Json = json
}

/** A file as its absolute path. */
object FileSerializer : KSerializer<File?> {
    override val descriptor = PrimitiveSerialDescriptor("File", PrimitiveKind.STRING)
    override fun serialize(encoder: Encoder, value: File?) = encoder.encodeString(value?.absolutePath ?: "")
    override fun deserialize(decoder: Decoder): File? = decoder.decodeString().let { if (it.isEmpty()) null else File(it) }
}

/** A content uri as its string. */
object UriSerializer : KSerializer<Uri> {
    override val descriptor = PrimitiveSerialDescriptor("Uri", PrimitiveKind.STRING)
    override fun serialize(encoder: Encoder, value: Uri) = encoder.encodeString(value.toString())
    override fun deserialize(decoder: Decoder): Uri = Uri.parse(decoder.decodeString())
}
