package com.ixvevex.server

import com.ixvevex.asr.debug.AppLogger

/** Told of each file the web server sends. */
open class WebServerCallback {
    open fun onFileServed(file: java.io.File) {
        AppLogger.log("WebServer", "Served ${file.name}")
    }
}
