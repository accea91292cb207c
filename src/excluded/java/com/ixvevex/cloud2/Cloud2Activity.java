package com.ixvevex.cloud2;

import android.os.Bundle;
import android.view.MenuItem;

import com.ixvevex.asr.R;

import java.util.List;

import unnamed.BaseActionbarActivity;
import unnamed.BaseAddEditFragment;
import unnamed.Cloud2ActivitySwitchMap;
import unnamed.Cloud2ServiceListFragment;
import unnamed.CloudLogger;
import unnamed.CloudService;
import unnamed.FifthProviderAddEditFragment;
import unnamed.FirstProviderAddEditFragment;
import unnamed.FourthProviderAddEditFragment;
import unnamed.FragmentTransaction;
import unnamed.Metadata;
import unnamed.NoWhenBranchMatchedException;
import unnamed.SecondProviderAddEditFragment;
import unnamed.ServiceProvider;
import unnamed.SeventhProviderAddEditFragment;
import unnamed.SixthProviderAddEditFragment;
import unnamed.ThirdProviderAddEditFragment;

@Metadata(bv = {1, 0, 3}, d1 = "\0R\n\u0002\u0018\u0002\n\u0002\u0018\u0002\n\u0002\u0018\u0002\n\u0002\u0018\u0002\n\u0002\b\u0002\n\u0002\u0010\u000e\n\0\n\u0002\u0018\u0002\n\0\n\u0002\u0018\u0002\n\0\n\u0002\u0010\u0002\n\u0002\b\u0002\n\u0002\u0018\u0002\n\u0002\b\u0003\n\u0002\u0010 \n\u0002\b\u0005\n\u0002\u0018\u0002\n\0\n\u0002\u0010\u000b\n\0\n\u0002\u0018\u0002\n\u0002\b\u0002\u0018\u00002\u00020\u00012\u00020\u00022\u00020\u0003B\u0005\u00a2\u0006\u0002\u0010\u0004J\u0010\u0010\u0007\u001a\u00020\b2\u0006\u0010\t\u001a\u00020\nH\u0002J\u0010\u0010\u000b\u001a\u00020\f2\u0006\u0010\t\u001a\u00020\nH\u0002J\u0010\u0010\r\u001a\u00020\f2\u0006\u0010\u000e\u001a\u00020\u000fH\u0002J\u0010\u0010\u0010\u001a\u00020\f2\u0006\u0010\u000e\u001a\u00020\u000fH\u0002J\u0018\u0010\u0011\u001a\u00020\f2\u000e\u0010\u0012\u001a\n\u0012\u0004\u0012\u00020\n\u0018\u00010\u0013H\u0016J\b\u0010\u0014\u001a\u00020\fH\u0016J\u0010\u0010\u0015\u001a\u00020\f2\u0006\u0010\u000e\u001a\u00020\u000fH\u0016J\u0010\u0010\u0016\u001a\u00020\f2\u0006\u0010\u000e\u001a\u00020\u000fH\u0016J\u0012\u0010\u0017\u001a\u00020\f2\b\u0010\u0018\u001a\u0004\u0018\u00010\u0019H\u0016J\u0010\u0010\u001a\u001a\u00020\u001b2\u0006\u0010\u001c\u001a\u00020\u001dH\u0016J\b\u0010\u001e\u001a\u00020\u001bH\u0016R\u000e\u0010\u0005\u001a\u00020\u0006X\u0082D\u00a2\u0006\u0002\n\0\u00a8\u0006\u001f", d2 = {"Lcom/ixvevex/cloud2/Cloud2Activity;", "Lcom/ixvevex/asr/activity/base/BaseActionbarActivity;", "Lcom/ixvevex/cloud2/ui/Cloud2ServiceListFragment$CallBack;", "Lcom/ixvevex/cloud2/ui/BaseAddEditFragment$Listener;", "()V", "tag", "", "getFragment", "Lcom/ixvevex/cloud2/ui/BaseAddEditFragment;", "serviceProvider", "Lcom/ixvevex/cloud2/model/ServiceProvider;", "loadFragmentForAddingService", "", "loadFragmentForEditingService", "cloudService", "Lcom/ixvevex/cloud2/entity/CloudService;", "loadFragmentForServiceUploads", "onAddCloudServiceClick", "list", "", "onCloudServiceAdded", "onCloudServiceEdit", "onCloudServiceSelected", "onCreate", "savedInstanceState", "Landroid/os/Bundle;", "onOptionsItemSelected", "", "item", "Landroid/view/MenuItem;", "onSupportNavigateUp", "ASR_arm8Release"}, k = 1, mv = {1, 1, 13})
public final class Cloud2Activity extends BaseActionbarActivity implements Cloud2ServiceListFragment.CallBack, BaseAddEditFragment.Listener {
    public String tag = "Cloud2Activity";

    @Override
    public void onAddCloudServiceClick(List<? extends ServiceProvider> list) {
        if (CloudLogger.Companion.getInstance().isEnabled()) {
            CloudLogger.Companion.getInstance().log(this.tag, "onAddCloudServiceClick");
        }
        new AddCloudServiceDialog(this, provider -> openAddFragment(provider)).showProviderPicker((List)list);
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
        getSupportFragmentManager().popBackStack();
    }

    public final void openEditFragment(CloudService cloudService) {
        if (CloudLogger.Companion.getInstance().isEnabled()) {
            CloudLogger.Companion.getInstance().log(this.tag, "Load cloud service for editing: " + cloudService);
        }
        BaseAddEditFragment fragment = getFragment(cloudService.getServiceProvider());
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        BaseAddEditFragment.Companion.attachCloudService(cloudService, fragment);
        transaction.replace(R.id.content, fragment, "fragment-edit-cloud-service");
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
        BaseAddEditFragment.Companion.attachServiceProvider(serviceProvider, fragment);
        transaction.replace(R.id.content, fragment, "fragment-add-cloud-service");
        transaction.addToBackStack((String)null);
        transaction.commit();
    }

    public final BaseAddEditFragment getFragment(ServiceProvider serviceProvider) {
        BaseAddEditFragment fragment;
        // Enum switch through the compiler's ordinal-to-case mapping
        switch (Cloud2ActivitySwitchMap.$SwitchMap$unnamed$ServiceProvider[serviceProvider.ordinal()]) {
            case 1:
                fragment = new FirstProviderAddEditFragment();
                break;
            case 2:
                fragment = new SecondProviderAddEditFragment();
                break;
            case 3:
                fragment = new ThirdProviderAddEditFragment();
                break;
            case 4:
                fragment = new FourthProviderAddEditFragment();
                break;
            case 5:
                fragment = new FifthProviderAddEditFragment();
                break;
            case 6:
                fragment = new SixthProviderAddEditFragment();
                break;
            case 7:
                fragment = new SeventhProviderAddEditFragment();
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
        if (!getSupportFragmentManager().popBackStackImmediate()) {
            handled = super.onSupportNavigateUp();
        } else {
            handled = true;
        }
        return handled;
    }
}
