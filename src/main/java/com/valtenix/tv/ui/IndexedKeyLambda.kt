/*
 * Computes a key for an index from that index and its item.
 */
package com.valtenix.tv.ui

class IndexedKeyLambda(
    private val items: List<Any?>,
    private val key: (Int, Any?) -> Any?
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(index, items[index])
}
