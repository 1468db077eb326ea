package com.nordenia.network.ui

// Default content type for list items: every item gets none.
private object PeopleItemNoContentType : (Any?) -> Any? {
    /**
     * Ignores the item entirely, so the result never varies between items.
     */
    override fun invoke(item: Any?): Any? = null
}
