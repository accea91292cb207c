package com.ixvevex.cloud2.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixvevex.asr.R
import com.ixvevex.cloud2.entity.CloudService
import com.ixvevex.cloud2.manager.CloudManager
import com.ixvevex.cloud2.manager.CloudManagerProvider
import com.ixvevex.cloud2.model.ServiceProvider

/** The configured cloud services; "+" offers the providers that can take another config. */
class Cloud2ServiceListFragment : Fragment() {

    interface CallBack {
        fun onAddCloudServiceClick(list: List<ServiceProvider>)
        fun onCloudServiceSelected(cloudService: CloudService)
        fun onCloudServiceEdit(cloudService: CloudService)
    }

    private lateinit var callBack: CallBack

    override fun onAttach(context: Context) {
        super.onAttach(context)
        callBack = context as CallBack
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.cloud2_service_list, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val repo = (CloudManagerProvider.instance.get(requireContext()) as CloudManager).cloudServiceRepository
        val services = repo.getAll()
        view.findViewById<RecyclerView>(R.id.cloud2ServiceList)!!.apply {
            layoutManager = LinearLayoutManager(context)
            adapter = ServiceAdapter(services)
        }
        view.findViewById<View>(R.id.cloud2AddService)!!.setOnClickListener {
            // Cloud2Activity has no add form for Google Drive, OneDrive, Dropbox and Box
            callBack.onAddCloudServiceClick(ServiceProvider.getAvailableProviders(requireContext(), repo) -
                listOf(ServiceProvider.GOOGLE_DRIVE, ServiceProvider.ONE_DRIVE, ServiceProvider.DROPBOX, ServiceProvider.BOX))
        }
    }

    /** A tap selects a service, a long tap edits it. */
    private inner class ServiceAdapter(private val services: List<CloudService>) : RecyclerView.Adapter<ServiceProviderAdapter.Holder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            ServiceProviderAdapter.Holder(LayoutInflater.from(parent.context).inflate(R.layout.cloud2_text_row, parent, false) as TextView)

        override fun onBindViewHolder(holder: ServiceProviderAdapter.Holder, position: Int) {
            val service = services[position]
            holder.text.text = "${service.serviceProvider.displayText(holder.text.context)}\n${service.serviceConfig.serverUrl ?: ""}"
            holder.text.setOnClickListener { callBack.onCloudServiceSelected(service) }
            holder.text.setOnLongClickListener { callBack.onCloudServiceEdit(service); true }
        }

        override fun getItemCount() = services.size
    }

    companion object {
        fun newInstance() = Cloud2ServiceListFragment()
    }
}
