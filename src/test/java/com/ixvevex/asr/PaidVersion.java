package com.ixvevex.asr;

/** Tests only: sets App's paid status under all its names, which in the program only billing would set. */
public final class PaidVersion {
    public static void set(boolean paid) {
        App.isPro = paid;
        App.isPremium = paid;
        App.isProLicense = paid;
        App.FULL_VERSION = paid;
        App.adsDisabled = paid;
    }
}
