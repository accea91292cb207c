package com.ixvevex.asr.service;

/** Another name the tree uses for {@link ServiceStarter}. */
public class ServiceLauncher extends ServiceStarter {
}
