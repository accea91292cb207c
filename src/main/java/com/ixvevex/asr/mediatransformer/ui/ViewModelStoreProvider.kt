/*
 * Supplies the activity's view-model store on demand as a no-argument function.
 */
package com.ixvevex.asr.mediatransformer.ui

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class ViewModelStoreProvider(private val activity:ComponentActivity): () -> ViewModelStore {
    override fun invoke(): ViewModelStore  = activity.viewModelStore

}
