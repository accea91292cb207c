/*
 * Converts PurchaseSaveResponse to and from a JSON object: a walks the object's keys, keeps the
 * "success" value in a local and skips every other key, then builds the response; g writes the
 * single field back. Both use options for the key name and booleanAdapter for the value.
 */
package com.ixvevex.asr.billing.reporting

import unnamed.ce2
import unnamed.db2
import unnamed.ff2
import unnamed.ho5
import unnamed.j73

class PurchaseSaveResponseJsonAdapter(moshi: j73) : db2<PurchaseSaveResponse>() {
    @JvmField
    val options: ce2.a = ce2.a.a("success")

    @JvmField
    val booleanAdapter: db2<Boolean> = moshi.f(Boolean::class.java, emptySet(), "success")

    override fun a(reader: ce2): PurchaseSaveResponse {
        var successItem: Boolean? = null
        reader.d()
        while (reader.j()) {
            when (reader.k0(options)) {
                -1 -> {
                    reader.s0()
                    reader.C0()
                }

                0 -> {
                    successItem = booleanAdapter.a(reader) ?: throw ho5.w("success", "success", reader)
                }
            }
        }
        reader.g()
        // A missing key throws here and a null value throws inside the loop, so a reply must
        // always carry a non-null success.
        return PurchaseSaveResponse(successItem ?: throw ho5.o("success", "success", reader))
    }

    override fun g(writer: ff2, value: PurchaseSaveResponse?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.d()
        writer.k("success")
        booleanAdapter.g(writer, value.success)
        writer.j()
    }

    override fun toString(): String {
        // The capacity equals the result's length: 21 + 20 + 1 = 42.
        return StringBuilder(42)
            .append("GeneratedJsonAdapter(").append("PurchaseSaveResponse").append(')')
            .toString()
    }
}
