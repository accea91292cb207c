/*
 * Converts ServerPurchaseDataRequestWrapper to and from a JSON object with one key,
 * "serverPurchaseData". Method a loops over the keys, hands the matching value to
 * serverPurchaseDataAdapter and passes over the rest. Method g writes that key and then the nested
 * object. options and the nested adapter are built once in the constructor and shared by both
 * directions.
 */
package com.ixvevex.asr.billing.reporting

import com.ixvevex.asr.billing.reporting.model.ServerPurchaseData
import unnamed.ce2
import unnamed.db2
import unnamed.ff2
import unnamed.ho5
import unnamed.j73

class ServerPurchaseDataRequestWrapperJsonAdapter(moshi: j73) : db2<ServerPurchaseDataRequestWrapper>() {
    @JvmField
    val options: ce2.a = ce2.a.a("serverPurchaseData")

    @JvmField
    val serverPurchaseDataAdapter: db2<ServerPurchaseData> = moshi.f(ServerPurchaseData::class.java, emptySet(), "serverPurchaseData")

    override fun a(reader: ce2): ServerPurchaseDataRequestWrapper {
        var serverPurchaseDataItem: ServerPurchaseData? = null
        reader.d()
        while (reader.j()) {
            // A result of -1 takes the branch for keys not listed in options, and 0 is the
            // position of "serverPurchaseData" in that list.
            when (reader.k0(options)) {
                -1 -> {
                    reader.s0()
                    reader.C0()
                }

                0 -> {
                    // A null nested value throws at once instead of leaving the local null.
                    serverPurchaseDataItem = serverPurchaseDataAdapter.a(reader) ?: throw ho5.w("serverPurchaseData", "serverPurchaseData", reader)
                }
            }
        }
        reader.g()
        // If the key never appeared, the local is still null and this throws, so a wrapper is only
        // built when the data is present.
        return ServerPurchaseDataRequestWrapper(
            serverPurchaseDataItem ?: throw ho5.o("serverPurchaseData", "serverPurchaseData", reader)
        )
    }

    override fun g(writer: ff2, value: ServerPurchaseDataRequestWrapper?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.d()
        writer.k("serverPurchaseData")
        serverPurchaseDataAdapter.g(writer, value.serverPurchaseData)
        writer.j()
    }

    override fun toString(): String {
        // The capacity equals the result's length: 21 + 32 + 1 = 54.
        return StringBuilder(54)
            .append("GeneratedJsonAdapter(").append("ServerPurchaseDataRequestWrapper")
            .append(')')
            .toString()
    }
}
