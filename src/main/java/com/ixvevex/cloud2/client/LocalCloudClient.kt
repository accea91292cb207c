package com.ixvevex.cloud2.client

import android.content.Context
import android.provider.DocumentsContract
import com.ixvevex.cloud2.config.LocalConfig
import com.ixvevex.cloud2.model.CloudItem

/** Copies each recording into the device folder (a document tree) the config names. */
class LocalCloudClient(private val context: Context, private val config: LocalConfig) : CloudClient {

    private fun folder() = config.getServerUrlAsUri()?.let {
        DocumentsContract.buildDocumentUriUsingTree(it, DocumentsContract.getTreeDocumentId(it))
    }

    override fun upload(item: CloudItem): Boolean {
        val file = item.file ?: return false
        val folder = folder() ?: return false
        val target = DocumentsContract.createDocument(context.contentResolver, folder, item.mime, item.name) ?: return false
        context.contentResolver.openOutputStream(target)?.use { out -> file.inputStream().use { it.copyTo(out) } } ?: return false
        return true
    }

    override fun delete(fileName: String) {
        val tree = config.getServerUrlAsUri() ?: return
        val children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree))
        context.contentResolver.query(children, arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME), null, null, null)?.use {
            while (it.moveToNext()) {
                if (it.getString(1) == fileName) {
                    DocumentsContract.deleteDocument(context.contentResolver, DocumentsContract.buildDocumentUriUsingTree(tree, it.getString(0)))
                }
            }
        }
    }
}
