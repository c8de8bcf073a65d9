/*
 * Key function that uses each tuning string itself as its key.
 */
package com.quareto.crossharp

private object TuningIdentity : (String) -> Any {
    override fun invoke(tuning: String): Any = tuning
}
