/*
 * Turns an (index, item) key function into an index-only one by fetching items[index]; an
 * out-of-range index throws.
 */
package com.valtenix.tv.ui

import kotlin.jvm.internal.Lambda

class ItemsIndexedKeyLambda(private val key: (Int, Any) -> Any, private val items: List<Any>) : Lambda<Any>(1), Function1<Int, Any> {

    override fun invoke(p1: Int): Any = key.invoke(p1, items[p1])
}
