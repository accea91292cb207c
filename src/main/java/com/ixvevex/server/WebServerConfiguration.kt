package com.ixvevex.server

import java.io.File

/** What the web server shows: the app's name as the page title, the folder it serves and its port. */
data class WebServerConfiguration(val applicationName: String, val filePath: File, val port: Int)
