package com.quareto.crossharp

private object HarpNoContentType : (Any?) -> Nothing? {
    /**
     * Returns null, so every harp row shares one content type.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
