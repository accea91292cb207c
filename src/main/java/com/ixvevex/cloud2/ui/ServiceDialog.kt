package com.ixvevex.cloud2.ui

/** The cloud services' dialogs. */
interface ServiceDialog
