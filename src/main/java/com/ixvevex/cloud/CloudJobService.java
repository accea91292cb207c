package com.ixvevex.cloud;

/**
 * Base of the upload services that take their work as jobs (the automatic e-mail): one file is
 * handed to handleJob, the pending queue to processPendingJobs.
 */
public abstract class CloudJobService extends CloudIntentService {

    public abstract void handleJob(UploadJob job);

    public abstract void processPendingJobs(boolean cleanFirst, boolean forceAll);

    @Override
    public void upload(UploadJob job) {
        handleJob(job);
    }

    @Override
    public void processQueue(boolean cleanFirst, boolean forceAll) {
        processPendingJobs(cleanFirst, forceAll);
    }
}
