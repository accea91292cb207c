package com.ixvevex.cloud2.ui

import android.content.Context
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.ixvevex.asr.R
import com.ixvevex.cloud2.config.ServiceConfig
import com.ixvevex.cloud2.entity.CloudService
import com.ixvevex.cloud2.manager.CloudManager
import com.ixvevex.cloud2.manager.CloudManagerProvider
import com.ixvevex.cloud2.model.ServiceProvider

/**
 * The add/edit form of one provider's config. Each field is an EditText tagged with its key; the
 * provider's fragment turns the fields into its config and back. A config that fails validate() is
 * refused; a valid one is stored (added, or the edited service updated) and the listener told.
 */
abstract class BaseAddEditFragment : Fragment() {

    interface Listener {
        fun onCloudServiceAdded()
    }

    /** A form field: its key, its hint and its input type. */
    class Field(val key: String, val hint: Int, val inputType: Int = InputType.TYPE_CLASS_TEXT)

    abstract val fields: List<Field>

    abstract fun createConfig(values: Map<String, String>): ServiceConfig

    abstract fun readConfig(config: ServiceConfig): Map<String, String>

    private lateinit var listener: Listener
    private lateinit var cloudManager: CloudManager
    private var cloudService: CloudService? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        listener = context as Listener
        cloudManager = CloudManagerProvider.instance.get(context) as CloudManager
        val id = arguments?.getLong(ARG_CLOUD_SERVICE_ID) ?: 0L
        cloudService = cloudManager.cloudServiceRepository.getAll().firstOrNull { it.id == id }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.cloud2_add_edit, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val container = view.findViewById<LinearLayout>(R.id.cloud2Fields)!!
        val values = cloudService?.let { readConfig(it.serviceConfig) } ?: emptyMap()
        for (field in fields) {
            container.addView(EditText(requireContext()).apply {
                tag = field.key
                setHint(field.hint)
                inputType = field.inputType
                setText(values[field.key] ?: "")
            })
        }
        val cloudDelete = view.findViewById<CheckBox>(R.id.cloud2CloudDelete)!!
        cloudDelete.isChecked = cloudService?.isCloudDeleteEnabled ?: false
        view.findViewById<View>(R.id.cloud2Save)!!.setOnClickListener {
            val config = createConfig(fields.associate { it.key to view.findViewWithTag<EditText>(it.key)!!.text.toString().trim() })
            if (!config.validate()) {
                Toast.makeText(requireContext(), R.string.cloud2_invalid_config, Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            val dao = cloudManager.cloudServiceRepository.dao
            val service = cloudService
            if (service == null) {
                dao.insert(CloudService(config.serviceProvider, config).apply { isCloudDeleteEnabled = cloudDelete.isChecked })
            } else {
                service.serviceConfig = config
                service.isCloudDeleteEnabled = cloudDelete.isChecked
                dao.update(service)
            }
            listener.onCloudServiceAdded()
        }
    }

    companion object {
        private const val ARG_CLOUD_SERVICE_ID = "cloudServiceId"
        private const val ARG_SERVICE_PROVIDER = "serviceProvider"

        fun attachCloudService(cloudService: CloudService, fragment: BaseAddEditFragment) {
            fragment.arguments = Bundle().apply {
                putLong(ARG_CLOUD_SERVICE_ID, cloudService.id)
                putInt(ARG_SERVICE_PROVIDER, cloudService.serviceProvider.value)
            }
        }

        fun attachServiceProvider(serviceProvider: ServiceProvider, fragment: BaseAddEditFragment) {
            fragment.arguments = Bundle().apply { putInt(ARG_SERVICE_PROVIDER, serviceProvider.value) }
        }
    }
}
