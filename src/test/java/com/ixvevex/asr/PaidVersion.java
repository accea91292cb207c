package com.ixvevex.asr;

import com.ixvevex.asr.billing.bridge.BillingSkus;
import com.ixvevex.asr.billing.bridge.PurchaseUpdatesManager;

import java.util.Collections;

/** Tests only: publishes the full version as purchased (or nothing), the billing state that App's paid status follows. */
public final class PaidVersion {
    public static void set(boolean paid) {
        PurchaseUpdatesManager.INSTANCE.publishPurchasedSkus(paid
                ? Collections.<BillingSkus.Sku>singletonList(BillingSkus.Sku.InApp.Default.INSTANCE)
                : Collections.<BillingSkus.Sku>emptyList());
    }
}
