package com.nordenia.network.ui

/** Default item content type: none. */
val NoContentType: (Any?) -> Any? = { null }
