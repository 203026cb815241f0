package com.valtenix.tv.ui

// Default content type: touches the item at the index, then reports no type.
class IndexedItemsLambda(private val items: List<Any?>) : Function1<Int, Any?> {
    /**
     * The read keeps the same bounds check as the key lambda, so a bad index fails here too.
     */
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
