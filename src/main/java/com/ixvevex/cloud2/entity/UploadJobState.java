package com.ixvevex.cloud2.entity;

/** Where an upload job stands: waiting, tried and failed (tried again), or done. */
public enum UploadJobState {
    PENDING, FAILED, UPLOADED
}
