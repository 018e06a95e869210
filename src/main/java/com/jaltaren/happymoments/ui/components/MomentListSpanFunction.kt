package com.jaltaren.happymoments.ui.components

import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan

private class MomentListSpanFunction<T>(
    private val span: (T) -> StaggeredGridItemSpan,
    private val items: List<T>,
) : (Int) -> StaggeredGridItemSpan {
    /**
     * The span comes from the item at index; an out-of-range index throws.
     */
    override fun invoke(index: Int): StaggeredGridItemSpan {
        return span(items[index])
    }
}
