/*
 * Sets list item offsets from separate horizontal and vertical spacing, zeroing them for header
 * and footer and using isLastItem to decide whether an item closes the list. In the vertical
 * layout, horizontalSpacing pads both sides of every data item and verticalSpacing separates
 * consecutive items. The setters return the instance so calls can be chained.
 */
package d.a.b.b.n.decoration

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class HorizontalVerticalSpacingDecoration: HeaderFooterItemDecoration() {
    private var verticalSpacing: Int = 0
    private var horizontalSpacing: Int = 0
    private var includeEdge: Boolean = false
    private var orientation = RecyclerView.VERTICAL

    fun setIncludeEdge(includeEdge: Boolean): HorizontalVerticalSpacingDecoration {
        this.includeEdge = includeEdge
        return this
    }

    fun setHorizontalSpacing(horizontalSpacing: Int): HorizontalVerticalSpacingDecoration {
        this.horizontalSpacing = horizontalSpacing
        return this
    }

    fun setVerticalSpacing(verticalSpacing: Int): HorizontalVerticalSpacingDecoration {
        this.verticalSpacing = verticalSpacing
        return this
    }

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        super.getItemOffsets(outRect, view, parent, state)
        if (isHeaderOrFooter(parent, view)) {
            outRect[0, 0, 0] = 0
            return
        }

        if (orientation == RecyclerView.VERTICAL) {
            // With verticalSpacing 8, edge mode gives every item 8 on top and the last one also 8
            // below. Items therefore sit 8 apart, with 8 above the first and below the last.
            if (includeEdge) {
                if (isLastItem(parent, view)) {
                    outRect[horizontalSpacing, verticalSpacing, horizontalSpacing] = verticalSpacing
                } else {
                    outRect[horizontalSpacing, verticalSpacing, horizontalSpacing] = 0
                }
            } else {
                // Without edges the gap sits below every item except the last, so items are still
                // 8 apart while the first and last touch the list ends.
                if (isLastItem(parent, view)) {
                    outRect[horizontalSpacing, 0, horizontalSpacing] = 0
                } else {
                    outRect[horizontalSpacing, 0, horizontalSpacing] = verticalSpacing
                }
            }
        } else {
            if (includeEdge) {
                if (isLastItem(parent, view)) {
                    outRect[verticalSpacing, horizontalSpacing, verticalSpacing] = horizontalSpacing
                } else {
                    outRect[verticalSpacing, horizontalSpacing, 0] = horizontalSpacing
                }
            } else {
                if (isLastItem(parent, view)) {
                    outRect[0, horizontalSpacing, 0] = horizontalSpacing
                } else {
                    outRect[0, horizontalSpacing, verticalSpacing] = horizontalSpacing
                }
            }
        }
    }
}
