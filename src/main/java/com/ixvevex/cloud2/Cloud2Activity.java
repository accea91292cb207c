/*
 * Hosts the cloud-service screens: a service list first, then add or edit forms swapped into
 * R.id.content. The list fragment calls back through Cloud2ServiceListFragment.CallBack. Adding
 * opens a provider picker whose choice reaches openAddFragment, and editing goes to
 * openEditFragment. Both choose a form class by provider in getFragment and push it onto the back
 * stack. onCloudServiceAdded pops that entry to return to the list. Each step is logged only while
 * the CloudLogger instance is enabled.
 */
package com.ixvevex.cloud2;

import android.os.Bundle;
import android.view.MenuItem;

import com.ixvevex.asr.R;

import java.util.List;

import androidx.fragment.app.FragmentTransaction;

import com.ixvevex.asr.activity.BaseActivity;
import com.ixvevex.asr.debug.CloudLogger;
import com.ixvevex.cloud2.entity.CloudService;
import com.ixvevex.cloud2.model.ServiceProvider;
import com.ixvevex.cloud2.ui.AddCloudServiceDialog;
import com.ixvevex.cloud2.ui.BaseAddEditFragment;
import com.ixvevex.cloud2.ui.Cloud2ServiceListFragment;
import com.ixvevex.cloud2.ui.EmailAddEditFragment;
import com.ixvevex.cloud2.ui.FtpAddEditFragment;
import com.ixvevex.cloud2.ui.LocalAddEditFragment;
import com.ixvevex.cloud2.ui.OpenAiWhisperAddEditFragment;
import com.ixvevex.cloud2.ui.SftpAddEditFragment;
import com.ixvevex.cloud2.ui.WebDavAddEditFragment;
import com.ixvevex.cloud2.ui.WebhookAddEditFragment;

import kotlin.NoWhenBranchMatchedException;

public final class Cloud2Activity extends BaseActivity implements Cloud2ServiceListFragment.CallBack, BaseAddEditFragment.Listener {
    /**
     * Log tag passed to CloudLogger by every method here.
     */
    public String tag = "Cloud2Activity";

    @Override
    public void onAddCloudServiceClick(List<? extends ServiceProvider> list) {
        if (CloudLogger.Companion.getInstance().isEnabled()) {
            CloudLogger.Companion.getInstance().log(this.tag, "onAddCloudServiceClick");
        }
        // The raw List cast lets the wildcard-typed list through; the lambda sends the picked
        // provider to openAddFragment.
        new AddCloudServiceDialog(this, provider -> openAddFragment(provider)).showServiceProviders((List)list);
    }

    @Override
    public void onCloudServiceSelected(CloudService cloudService) {
        if (CloudLogger.Companion.getInstance().isEnabled()) {
            CloudLogger.Companion.getInstance().log(this.tag, "onCloudServiceSelected cloudService: " + cloudService);
        }
        openUploadsFragment(cloudService);
    }

    @Override
    public void onCloudServiceEdit(CloudService cloudService) {
        if (CloudLogger.Companion.getInstance().isEnabled()) {
            CloudLogger.Companion.getInstance().log(this.tag, "onCloudServiceEdit cloudService: " + cloudService);
        }
        openEditFragment(cloudService);
    }

    @Override
    public void onCloudServiceAdded() {
        // Pops the add/edit entry pushed by openAddFragment or openEditFragment, which brings the
        // list fragment back.
        getSupportFragmentManager().popBackStack();
    }

    public final void openEditFragment(CloudService cloudService) {
        if (CloudLogger.Companion.getInstance().isEnabled()) {
            CloudLogger.Companion.getInstance().log(this.tag, "Load cloud service for editing: " + cloudService);
        }
        // The form class comes from the service's own provider, so editing uses the same form type
        // as adding.
        BaseAddEditFragment fragment = getFragment(cloudService.getServiceProvider());
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The service is attached before the transaction commits, so the fragment already carries
        // it when it is created.
        BaseAddEditFragment.Companion.attachCloudService(cloudService, fragment);
        transaction.replace(R.id.content, fragment, "fragment-edit-cloud-service");
        // An unnamed back-stack entry, so Back or Up removes the form and restores the list.
        transaction.addToBackStack((String)null);
        transaction.commit();
    }

    public final void openUploadsFragment(CloudService cloudService) {
        if (CloudLogger.Companion.getInstance().isEnabled()) {
            CloudLogger.Companion.getInstance().log(this.tag, "Load cloud service for uploads");
        }
    }

    public final void openAddFragment(ServiceProvider serviceProvider) {
        if (CloudLogger.Companion.getInstance().isEnabled()) {
            CloudLogger.Companion.getInstance().log(this.tag, "Add new service for provider: " + serviceProvider);
        }
        BaseAddEditFragment fragment = getFragment(serviceProvider);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Unlike the edit path, only the provider is attached, so the form starts with no existing
        // service.
        BaseAddEditFragment.Companion.attachServiceProvider(serviceProvider, fragment);
        // A different tag from the edit path lets the add and edit forms be told apart in the
        // fragment manager.
        transaction.replace(R.id.content, fragment, "fragment-add-cloud-service");
        transaction.addToBackStack((String)null);
        transaction.commit();
    }

    public final BaseAddEditFragment getFragment(ServiceProvider serviceProvider) {
        BaseAddEditFragment fragment;
        // Each provider maps to exactly one form class; a provider with no case here falls to the
        // default and throws NoWhenBranchMatchedException.
        switch (serviceProvider) {
            case EMAIL:
                fragment = new EmailAddEditFragment();
                break;
            case FTP:
                fragment = new FtpAddEditFragment();
                break;
            case SFTP:
                fragment = new SftpAddEditFragment();
                break;
            case WEB_DAV:
                fragment = new WebDavAddEditFragment();
                break;
            case WEB_HOOK:
                fragment = new WebhookAddEditFragment();
                break;
            case LOCAL:
                fragment = new LocalAddEditFragment();
                break;
            case OPEN_AI_WHISPER:
                fragment = new OpenAiWhisperAddEditFragment();
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud2);
        setupToolbar();
        // Runs only on first creation; after recreation the fragment manager restores the current
        // fragment, and replacing it here would throw that state away.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.content, Cloud2ServiceListFragment.Companion.newInstance(), "fragment-cloud-services");
            transaction.commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        if (item.getItemId() == 16908332) {
            onBackPressed();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public boolean onSupportNavigateUp() {
        boolean handled = false;
        // popBackStackImmediate pops at once and returns false when the stack is empty, as on the
        // list screen; in that case the base class handles Up.
        if (!getSupportFragmentManager().popBackStackImmediate()) {
            handled = super.onSupportNavigateUp();
        } else {
            handled = true;
        }
        return handled;
    }
}
