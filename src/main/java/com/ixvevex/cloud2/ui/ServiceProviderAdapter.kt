package com.ixvevex.cloud2.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixvevex.asr.R
import com.ixvevex.cloud2.model.ServiceProvider

/** The provider picker's rows: each provider's name; a tap hands the provider on. */
class ServiceProviderAdapter(
    private val providers: List<ServiceProvider>,
    private val onProviderClick: (ServiceProvider) -> Unit
) : RecyclerView.Adapter<ServiceProviderAdapter.Holder>() {

    class Holder(val text: TextView) : RecyclerView.ViewHolder(text)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.cloud2_text_row, parent, false) as TextView)

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val provider = providers[position]
        holder.text.text = provider.displayText(holder.text.context)
        holder.text.setOnClickListener { onProviderClick(provider) }
    }

    override fun getItemCount() = providers.size
}
