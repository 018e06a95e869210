package com.jaltaren.happymoments.ui.components

/**
 * Index must lie within items; the key is recomputed on each call.
 */
private class MomentListKeyFunction<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
