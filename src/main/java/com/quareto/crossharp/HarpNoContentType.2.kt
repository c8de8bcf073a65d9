package com.quareto.crossharp

/**
 * Every item gets a null content type, whatever the item is.
 */
private val noContentType = { _: Any? -> null }
