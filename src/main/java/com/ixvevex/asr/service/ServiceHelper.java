package com.ixvevex.asr.service;

/** Another name the tree uses for {@link ServiceStarter}. */
public class ServiceHelper extends ServiceStarter {
}
