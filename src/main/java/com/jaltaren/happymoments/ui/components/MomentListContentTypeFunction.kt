package com.jaltaren.happymoments.ui.components

private class MomentListContentTypeFunction<T>(
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Reading the item makes an out-of-range index throw, even though the result is null.
        items[index]
        // Items share no content type.
        return null
    }
}
