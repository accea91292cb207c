package com.ixvevex.asr.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.preference.PreferenceFragmentCompat;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import androidx.preference.SwitchPreference;

import com.ixvevex.asr.App;
import com.ixvevex.asr.AppSettings;
import com.ixvevex.asr.PaidVersion;
import com.ixvevex.asr.R;
import com.ixvevex.asr.activity.MainActivity;
import com.ixvevex.asr.activity.PreferenceActivity;
import com.ixvevex.asr.billing.bridge.BillingPreferences;
import com.ixvevex.asr.billing.bridge.FreeSkuRepository;
import com.ixvevex.asr.billing.bridge.PurchaseResult;
import com.ixvevex.asr.billing.bridge.SKU;
import com.ixvevex.asr.billing.free.FreePurchaseController;
import com.ixvevex.asr.billing.bridge.PurchaseUpdatesManager;
import com.ixvevex.asr.billing.bridge.ServerConfig;
import com.ixvevex.asr.billing.play.GooglePlayBillingPurchaseController;
import com.ixvevex.asr.billing.reporting.model.ServerPurchaseData;
import com.ixvevex.asr.commons.activity.UpgradeActivity;
import com.ixvevex.asr.folderwatcher.ImportRepository;
import com.ixvevex.asr.folderwatcher.WatcherDatabase;
import com.ixvevex.asr.folderwatcher.ui.WatcherSettingsActivity;
import com.ixvevex.asr.service.RecorderService;
import com.ixvevex.cloud.settings.FTPFragment;
import com.ixvevex.cloud.settings.NewCloudSettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/** Buying the full version, and the paid gates that follow the billing controller's purchase state. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The program's start as the manifest declares it: androidx.startup's provider runs BillingInitializer (Robolectric installs no provider itself). */
    @Before
    public void start() {
        forgetStartup();
        Robolectric.setupContentProvider(InitializationProvider.class, "com.ixvevex.asr.androidx-startup");
        idle();
    }

    @After
    public void tearDown() {
        PaidVersion.set(false);
        forgetStartup();
        // the watched folders added here go with this test's database
        if (WatcherDatabase.instance != null) {
            WatcherDatabase.instance.close();
            WatcherDatabase.instance = null;
        }
        ReflectionHelpers.setStaticField(ImportRepository.class, "instance", null);
    }

    /** androidx.startup and WorkManager keep their instances in statics that outlive a test's application (and its closed databases). */
    private static void forgetStartup() {
        ReflectionHelpers.setStaticField(AppInitializer.class, "sInstance", null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        WorkManagerImpl.setDelegate(null);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MainActivity startMainScreen() {
        AppSettings.getInstance().setBoolean(AppSettings.SettingKey.IS_INTRO_COMPLETED, true);
        RecorderService service = Robolectric.buildService(RecorderService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RecorderService.class), service.onBind(new Intent()));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    @Test
    public void withNoStoreTheBuyButtonShowsWhyAndThePaidGatesStayClosedTillTheStatePaid() {
        MainActivity main = startMainScreen();
        main.findViewById(R.id.buyMeButtonHolder).performClick();
        Intent upgrade = shadowOf(main).getNextStartedActivity();
        assertEquals(UpgradeActivity.class.getName(), upgrade.getComponent().getClassName());
        UpgradeActivity screen = Robolectric.buildActivity(UpgradeActivity.class, upgrade).setup().get();
        assertEquals("Get the full version", screen.getTitle().toString());
        screen.findViewById(R.id.upgrade_button).performClick();
        idle();
        assertEquals("Billing service unavailable on device. (BILLING_UNAVAILABLE (3))", ShadowToast.getTextOfLatestToast());
        assertFalse(App.isPro || App.isPremium || App.isProLicense || App.FULL_VERSION || App.adsDisabled);
        assertFalse(cloudUploadSwitchesOn());
        assertFalse(askForNameOnStopSwitchesOn());
        assertFalse(secondWatchedFolderCanBeAdded());
        // started again, still free
        assertEquals(View.VISIBLE, startMainScreen().findViewById(R.id.buyMeButtonHolder).getVisibility());

        PaidVersion.set(true);
        assertTrue(cloudUploadSwitchesOn());
        assertTrue(askForNameOnStopSwitchesOn());
        assertTrue(secondWatchedFolderCanBeAdded());
        assertEquals(View.GONE, startMainScreen().findViewById(R.id.buyMeButtonHolder).getVisibility());
    }

    @Test
    public void theStartConnectsBillingAndSchedulesItsPurchaseRefresh() throws Exception {
        assertEquals("Billing service unavailable on device. (BILLING_UNAVAILABLE (3))",
                PurchaseUpdatesManager.INSTANCE.getBillingStatus().getValue().getMessage());
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("periodicPurchaseRefreshWorker").get().size());
        // what a purchase needs on a device: the billing permission and the library's purchase screen
        assertTrue(Arrays.asList(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions).contains("com.android.vending.BILLING"));
        assertNotNull(app.getPackageManager().getActivityInfo(new ComponentName(app, "com.android.billingclient.api.ProxyBillingActivity"), 0));
    }

    @Test
    public void aPurchaseTheStoreReportsCountsOnlyPaidAndWithAValidSignatureAndACancelIsReportedAsOne() throws Exception {
        PurchasesUpdatedListener store = ReflectionHelpers.getField(GooglePlayBillingPurchaseController.Companion.getInstance(app), "purchasesUpdatedListener");
        Purchase purchase = new Purchase("{\"orderId\":\"o1\",\"productId\":\"full_version\",\"purchaseState\":0,\"purchaseToken\":\"t1\"}", "c2lnbmF0dXJl");
        store.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(), Collections.singletonList(purchase));
        idle();
        assertTrue(PurchaseUpdatesManager.INSTANCE.getPurchaseResult().getValue().getSuccess());
        assertFalse(App.isPro || App.isPremium || App.FULL_VERSION);
        // nor does a purchase still pending payment
        Purchase pending = new Purchase("{\"productId\":\"full_version\",\"purchaseState\":4,\"purchaseToken\":\"t2\"}", "");
        store.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(), Collections.singletonList(pending));
        idle();
        assertFalse(App.isPro || App.isPremium || App.FULL_VERSION);

        store.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.USER_CANCELED).build(), null);
        idle();
        PurchaseResult cancelled = PurchaseUpdatesManager.INSTANCE.getPurchaseResult().getValue();
        assertTrue(cancelled.isCancelled());
        assertEquals("USER_CANCELED (1)", cancelled.getMessage());
        assertFalse(App.isPro);
    }

    @Test
    public void aPurchaseIsReportedToTheServerInTheSettingAndWithoutOneTheReportFails() throws Exception {
        ServerPurchaseData data = new ServerPurchaseData(1, "o1", "com.ixvevex.asr", "full_version", 1, 5L, "t1", false, false, "u1", "{}");
        try (MockWebServer server = new MockWebServer()) {
            server.start(InetAddress.getByName("127.0.0.1"), 0);
            App.getAppSettings().saveSettingString(ServerConfig.PURCHASE_SERVER_URL, server.url("/purchase").toString());
            server.enqueue(new MockResponse().setBody("{\"d\":\"{\\\"success\\\":true}\"}"));
            server.enqueue(new MockResponse().setBody("{\"success\":false}"));
            assertTrue(save(data));
            assertTrue(server.takeRequest().getBody().readUtf8().startsWith("{\"serverPurchaseData\":{\"billingLibraryId\":1,\"orderId\":\"o1\""));
            assertFalse(save(data));

            App.getAppSettings().saveSettingString(ServerConfig.PURCHASE_SERVER_URL, "");
            assertFalse(save(data));
            assertEquals(2, server.getRequestCount());
        }
    }

    private static boolean save(ServerPurchaseData data) throws InterruptedException {
        return BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) -> PurchaseUpdatesManager.INSTANCE.saveToServer(data, continuation));
    }

    @Test
    public void theFreeTrialAndRewardedPremiumExpireOnceTheirHoursHavePassed() {
        FreePurchaseController free = FreePurchaseController.Companion.getInstance(app);
        long hour = TimeUnit.HOURS.toMillis(1);
        free.makeFreePurchase(SKU.FreeSKU.PremiumWithRewardedAds.INSTANCE);
        BillingPreferences.INSTANCE.setPremiumWithRewardedAdsVideoLastSeenTime(System.currentTimeMillis() - 47 * hour);
        free.onResume(ProcessLifecycleOwner.get());
        assertEquals("premium_with_rewarded_ads", BillingPreferences.INSTANCE.getFreeSkuProductId());
        BillingPreferences.INSTANCE.setPremiumWithRewardedAdsVideoLastSeenTime(System.currentTimeMillis() - 48 * hour);
        free.onResume(ProcessLifecycleOwner.get());
        assertEquals("rewarded_ads_expired", BillingPreferences.INSTANCE.getFreeSkuProductId());

        BillingPreferences.INSTANCE.setFreeSkuProductId("trial");
        PackageInfo installed = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        installed.firstInstallTime = System.currentTimeMillis() - 71 * hour;
        free.onResume(ProcessLifecycleOwner.get());
        assertEquals("trial", BillingPreferences.INSTANCE.getFreeSkuProductId());
        installed.firstInstallTime = System.currentTimeMillis() - 72 * hour;
        free.onResume(ProcessLifecycleOwner.get());
        assertEquals("trial_expired", BillingPreferences.INSTANCE.getFreeSkuProductId());
        assertTrue(FreeSkuRepository.INSTANCE.getFreeSkuItems().getValue().get(4).isCurrentSubscriptionPlan());
    }

    private boolean cloudUploadSwitchesOn() {
        Intent open = new Intent(app, NewCloudSettingsActivity.class)
                .putExtra(android.preference.PreferenceActivity.EXTRA_SHOW_FRAGMENT, FTPFragment.class.getName());
        FTPFragment ftp = (FTPFragment) Robolectric.buildActivity(NewCloudSettingsActivity.class, open).setup().get().currentFragment;
        ftp.uploadSwitch.setChecked(true);
        return ftp.uploadSwitch.isChecked();
    }

    private boolean askForNameOnStopSwitchesOn() {
        PreferenceActivity settings = Robolectric.buildActivity(PreferenceActivity.class).setup().get();
        idle();
        current(settings).findPreference("RECORDING").performClick();
        idle();
        SwitchPreference askName = current(settings).findPreference("ASK_FOR_FILE_NAME_ON_STOP");
        askName.setChecked(false);
        askName.performClick();
        return askName.isChecked();
    }

    private static PreferenceFragmentCompat current(PreferenceActivity settings) {
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Adds one watched folder, as picked in the system's folder picker, then taps add again: true when the picker opens again. */
    private boolean secondWatchedFolderCanBeAdded() {
        WatcherSettingsActivity watcher = Robolectric.buildActivity(WatcherSettingsActivity.class).setup().get();
        for (int i = 0; i < 200 && watcher.adapter.getItemCount() == 0; i++) {
            watcher.findViewById(R.id.addImportEntity).performClick();
            Intent picker = shadowOf(watcher).getNextStartedActivity();
            if (picker != null && Intent.ACTION_OPEN_DOCUMENT_TREE.equals(picker.getAction())) {
                shadowOf(watcher).receiveResult(picker, Activity.RESULT_OK,
                        new Intent().setData(Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AMusic")));
            }
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            idle();
        }
        watcher.findViewById(R.id.addImportEntity).performClick();
        return Intent.ACTION_OPEN_DOCUMENT_TREE.equals(shadowOf(watcher).getNextStartedActivity().getAction());
    }
}
