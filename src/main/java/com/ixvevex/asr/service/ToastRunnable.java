package com.ixvevex.asr.service;

/** Shows an import's result toast, posted to the main thread from the importer's worker thread. */
public class ToastRunnable implements Runnable {
    private final FileImporterService service;
    private final boolean isFailed;

    public ToastRunnable(FileImporterService service, boolean isFailed) {
        this.service = service;
        this.isFailed = isFailed;
    }

    @Override
    public void run() {
        service.showImportResultToast(isFailed);
    }
}
