package com.nordenia.network.ui

private class ProfileItemsIndexedNoContentType(
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * Every index yields the same null content type.
     */
    override fun invoke(index: Int): Any? {
        // The item is still read, so an out-of-range index fails here.
        items[index]
        return null
    }
}
