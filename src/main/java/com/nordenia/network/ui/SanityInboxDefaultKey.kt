/*
 * Fallback key function that yields null for every item, whatever it holds.
 */
package com.nordenia.network.ui

private object SanityInboxDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? = null
}
