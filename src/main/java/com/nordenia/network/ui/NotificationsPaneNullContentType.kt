package com.nordenia.network.ui

import com.nordenia.network.data.Api

// Default content type for list items: none.
private object NotificationsPaneNullContentType : (Api.Connection) -> Nothing? {
    /**
     * Every item gets the same null content type.
     */
    override operator fun invoke(item: Api.Connection) = null
}
