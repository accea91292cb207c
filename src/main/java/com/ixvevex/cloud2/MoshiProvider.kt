package com.ixvevex.cloud2

import com.ixvevex.cloud2.client.openai.TranscriptionResponseTypes
import com.ixvevex.cloud2.model.FileMoshiAdapter
import com.ixvevex.cloud2.model.SMTPEncryptionMoshiAdapter
import com.ixvevex.cloud2.model.ServiceProviderMoshiAdapter
import com.ixvevex.cloud2.model.UriMoshiAdapter
import com.squareup.moshi.Moshi

/**
 * The one Moshi of the cloud services, with the adapters of the types the configs hold. The
 * configs' own adapters are found by Moshi through their @JsonClass.
 */
class MoshiProvider private constructor() {
    private val moshi: Moshi = Moshi.Builder()
        .add(ServiceProviderMoshiAdapter())
        .add(SMTPEncryptionMoshiAdapter())
        .add(UriMoshiAdapter())
        .add(FileMoshiAdapter())
        .add(TranscriptionResponseTypes.MoshiConverter())
        .build()

    fun provideMoshi(): Moshi = moshi

    companion object {
        private val provider by lazy { MoshiProvider() }

        fun getInstance(): MoshiProvider = provider

        fun provideMoshi(): Moshi = provider.moshi
    }
}
