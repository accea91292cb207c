/*
 * Converts ServerPurchaseData to and from a JSON object with eleven properties, each required and
 * non-null. fromJson reads the object once, matches each key against options by index, and passes
 * the value to the shared adapter for its type. The results wait in nullable locals until the
 * object closes, and then they are checked and passed to the constructor. toJson writes the same
 * eleven names in a fixed order through the same adapters. The four value adapters are built once
 * per instance from the given Moshi and reused on every call.
 */
package com.ixvevex.asr.billing.reporting.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class ServerPurchaseDataJsonAdapter(
    moshi: Moshi
) : JsonAdapter<ServerPurchaseData>() {
    /**
     * The key order here sets the indices that selectName returns and that the when branches in
     * fromJson match: billingLibraryId is 0 and originalJson is 10. Reordering or inserting names
     * without renumbering those branches would send values to the wrong property.
     */
    @JvmField
    val options: JsonReader.Options = JsonReader.Options.of(
        "billingLibraryId", "orderId", "packageName", "productId",
        "quantity", "purchaseTime", "purchaseToken", "isSubscription",
        "isAutoRenewing", "userCloudToken", "originalJson"
    )

    /**
     * There is one adapter per value type, shared by every property of that type. The name passed
     * in is only the property it was first requested for, so quantity is also read through
     * intAdapter.
     */
    @JvmField
    val intAdapter: JsonAdapter<Int> = moshi.adapter(
        Int::class.java, emptySet(), "billingLibraryId"
    )

    @JvmField
    val stringAdapter: JsonAdapter<String> = moshi.adapter(
        String::class.java, emptySet(), "orderId"
    )

    @JvmField
    val longAdapter: JsonAdapter<Long> = moshi.adapter(
        Long::class.java, emptySet(), "purchaseTime"
    )

    @JvmField
    val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(
        Boolean::class.java, emptySet(), "isSubscription"
    )

    /**
     * Keys may arrive in any order, and a repeated key overwrites the earlier value. For example,
     * {"quantity":1,"quantity":2,...} leaves quantity at 2.
     */
    override fun fromJson(reader: JsonReader): ServerPurchaseData {
        reader.beginObject()

        // A null local means its key has not been seen yet, and the checks after endObject rely on
        // that.
        var billingLibraryId: Int? = null
        var orderId: String? = null
        var packageName: String? = null
        var productId: String? = null
        var quantity: Int? = null
        var purchaseTime: Long? = null
        var purchaseToken: String? = null
        var isSubscription: Boolean? = null
        var isAutoRenewing: Boolean? = null
        var userCloudToken: String? = null
        var originalJson: String? = null

        while (reader.hasNext()) {
            // A result of -1 means the key is not in options.
            when (reader.selectName(options)) {
                0 -> {
                    billingLibraryId = intAdapter.fromJson(reader)
                    // A null result from the adapter is rejected at once with the property name,
                    // so it is never later mistaken for an absent key.
                    if (billingLibraryId == null) {
                        throw Util.unexpectedNull(
                            "billingLibraryId", "billingLibraryId", reader
                        )
                    }
                }
                1 -> {
                    orderId = stringAdapter.fromJson(reader)
                    if (orderId == null) {
                        throw Util.unexpectedNull("orderId", "orderId", reader)
                    }
                }
                2 -> {
                    packageName = stringAdapter.fromJson(reader)
                    if (packageName == null) {
                        throw Util.unexpectedNull(
                            "packageName", "packageName", reader
                        )
                    }
                }
                3 -> {
                    productId = stringAdapter.fromJson(reader)
                    if (productId == null) {
                        throw Util.unexpectedNull(
                            "productId", "productId", reader
                        )
                    }
                }
                4 -> {
                    quantity = intAdapter.fromJson(reader)
                    if (quantity == null) {
                        throw Util.unexpectedNull("quantity", "quantity", reader)
                    }
                }
                5 -> {
                    purchaseTime = longAdapter.fromJson(reader)
                    if (purchaseTime == null) {
                        throw Util.unexpectedNull(
                            "purchaseTime", "purchaseTime", reader
                        )
                    }
                }
                6 -> {
                    purchaseToken = stringAdapter.fromJson(reader)
                    if (purchaseToken == null) {
                        throw Util.unexpectedNull(
                            "purchaseToken", "purchaseToken", reader
                        )
                    }
                }
                7 -> {
                    isSubscription = booleanAdapter.fromJson(reader)
                    if (isSubscription == null) {
                        throw Util.unexpectedNull(
                            "isSubscription", "isSubscription", reader
                        )
                    }
                }
                8 -> {
                    isAutoRenewing = booleanAdapter.fromJson(reader)
                    if (isAutoRenewing == null) {
                        throw Util.unexpectedNull(
                            "isAutoRenewing", "isAutoRenewing", reader
                        )
                    }
                }
                9 -> {
                    userCloudToken = stringAdapter.fromJson(reader)
                    if (userCloudToken == null) {
                        throw Util.unexpectedNull(
                            "userCloudToken", "userCloudToken", reader
                        )
                    }
                }
                10 -> {
                    originalJson = stringAdapter.fromJson(reader)
                    if (originalJson == null) {
                        throw Util.unexpectedNull(
                            "originalJson", "originalJson", reader
                        )
                    }
                }
                -1 -> {
                    // Both skips are needed, because skipName alone would leave the value to be
                    // read as if it were the next key.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        // endObject must come before the missing-property checks so the whole object is consumed.
        // The checks run in declaration order, so an empty object {} fails on billingLibraryId
        // first.
        reader.endObject()

        if (billingLibraryId == null)
            throw Util.missingProperty("billingLibraryId", "billingLibraryId", reader)
        if (orderId == null)
            throw Util.missingProperty("orderId", "orderId", reader)
        if (packageName == null)
            throw Util.missingProperty("packageName", "packageName", reader)
        if (productId == null)
            throw Util.missingProperty("productId", "productId", reader)
        if (quantity == null)
            throw Util.missingProperty("quantity", "quantity", reader)
        if (purchaseTime == null)
            throw Util.missingProperty("purchaseTime", "purchaseTime", reader)
        if (purchaseToken == null)
            throw Util.missingProperty("purchaseToken", "purchaseToken", reader)
        if (isSubscription == null)
            throw Util.missingProperty("isSubscription", "isSubscription", reader)
        if (isAutoRenewing == null)
            throw Util.missingProperty("isAutoRenewing", "isAutoRenewing", reader)
        if (userCloudToken == null)
            throw Util.missingProperty("userCloudToken", "userCloudToken", reader)
        if (originalJson == null)
            throw Util.missingProperty("originalJson", "originalJson", reader)

        // The checks above smart-cast every local to non-null. The arguments follow the
        // constructor's declared order.
        return ServerPurchaseData(
            billingLibraryId, orderId, packageName, productId, quantity,
            purchaseTime, purchaseToken, isSubscription, isAutoRenewing,
            userCloudToken, originalJson
        )
    }

    /**
     * All eleven properties are written every time, in the same order as options, so fromJson can
     * read the output back.
     */
    override fun toJson(writer: JsonWriter, value_: ServerPurchaseData?) {
        // A null instance is refused, and callers that need null output must wrap this adapter
        // with nullSafe, as the message says.
        if (value_ == null)
            throw NullPointerException(
                "value_ was null! Wrap in .nullSafe() to write nullable values."
            )

        writer.beginObject()
        writer.name("billingLibraryId")
        intAdapter.toJson(writer, value_.billingLibraryId)

        writer.name("orderId")
        stringAdapter.toJson(writer, value_.orderId)

        writer.name("packageName")
        stringAdapter.toJson(writer, value_.packageName)

        writer.name("productId")
        stringAdapter.toJson(writer, value_.productId)

        writer.name("quantity")
        intAdapter.toJson(writer, value_.quantity)

        writer.name("purchaseTime")
        longAdapter.toJson(writer, value_.purchaseTime)

        writer.name("purchaseToken")
        stringAdapter.toJson(writer, value_.purchaseToken)

        writer.name("isSubscription")
        booleanAdapter.toJson(writer, value_.isSubscription)

        writer.name("isAutoRenewing")
        booleanAdapter.toJson(writer, value_.isAutoRenewing)

        writer.name("userCloudToken")
        stringAdapter.toJson(writer, value_.userCloudToken)

        writer.name("originalJson")
        stringAdapter.toJson(writer, value_.originalJson)

        writer.endObject()
    }

    /**
     * A capacity of 40 is the exact length: 21 characters for "GeneratedJsonAdapter(", 18 for
     * "ServerPurchaseData" and 1 for the closing parenthesis.
     */
    override fun toString(): String = buildString(40) {
        append("GeneratedJsonAdapter(").append("ServerPurchaseData").append(')')
    }
}
