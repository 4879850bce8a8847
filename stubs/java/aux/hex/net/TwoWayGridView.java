// Stand-in for the aux.hex.net helper library's TwoWayGridView, which no registry serves:
// written from its callers in scratch.hex.net, not from its maker's code.
package aux.hex.net;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of the adapter's views, columnWidth x rowHeight each, scrolled sideways by a drag. Its
 * children are the visible items only, the first of them at getFirstVisiblePosition().
 */
public class TwoWayGridView extends TwoWayAdapterView<ListAdapter> {

    private ListAdapter adapter;
    private final List<View> itemViews = new ArrayList<>();
    private int columnWidth = 100, rowHeight = 100, horizontalSpacing = 0;
    private int scrollPx = 0, firstVisible = 0;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            reload();
        }
    };

    private final GestureDetector gestures;

    public TwoWayGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only drags move the row. With no onFling handling, the row stops when the finger lifts,
        // whereas the platform's list-based views keep flinging.
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                scrollTo(scrollPx + Math.round(dx));
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                int x = Math.round(e.getX()) + scrollPx;
                int position = x / pitch();
                if (adapter != null && position < itemViews.size() && x % pitch() < columnWidth) {
                    performItemClick(itemViews.get(position), position, adapter.getItemId(position));
                }
                return true;
            }
        });
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter newAdapter) {
        if (adapter != null) {
            adapter.unregisterDataSetObserver(observer);
        }
        adapter = newAdapter;
        adapter.registerDataSetObserver(observer);
        reload();
    }

    public void setColumnWidth(int width) {
        columnWidth = width;
        requestLayout();
    }

    public void setRowHeight(int height) {
        rowHeight = height;
        requestLayout();
    }

    public void setHorizontalSpacing(int spacing) {
        horizontalSpacing = spacing;
        requestLayout();
    }

    public int getFirstVisiblePosition() {
        return firstVisible;
    }

    public int getLastVisiblePosition() {
        return firstVisible + getChildCount() - 1;
    }

    /** Scrolls just far enough that the item at position is in view. */
    public void smoothScrollToPosition(int position) {
        // Jumps straight to the new offset. Grid views built on the platform's list code animate
        // smoothScrollToPosition, and this stub does not.
        int left = position * pitch();
        if (left < scrollPx) {
            scrollTo(left);
        } else if (left + columnWidth > scrollPx + getWidth()) {
            scrollTo(left + columnWidth - getWidth());
        }
    }

    private int pitch() {
        return columnWidth + horizontalSpacing;
    }

    private void reload() {
        itemViews.clear();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Builds a view for every item up front and always passes a null convertView. Nothing
            // is recycled, unlike the platform's list-based adapter views, which create views only
            // for visible items and reuse the ones scrolled off.
            itemViews.add(adapter.getView(i, null, this));
        }
        scrollTo(scrollPx);
    }

    private void scrollTo(int px) {
        int max = Math.max(0, itemViews.size() * pitch() - horizontalSpacing - getWidth());
        scrollPx = Math.max(0, Math.min(max, px));
        layoutItems();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? itemViews.size() * pitch() : MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(width, resolveSize(rowHeight, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        scrollTo(scrollPx);
    }

    private void layoutItems() {
        removeAllViewsInLayout();
        firstVisible = Math.min(scrollPx / pitch(), itemViews.size());
        for (int position = firstVisible; position < itemViews.size(); position++) {
            int left = position * pitch() - scrollPx;
            if (left >= getWidth()) {
                break;
            }
            View child = itemViews.get(position);
            addViewInLayout(child, -1, new LayoutParams(columnWidth, rowHeight), true);
            child.measure(MeasureSpec.makeMeasureSpec(columnWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(rowHeight, MeasureSpec.EXACTLY));
            child.layout(left, 0, left + columnWidth, rowHeight);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestures.onTouchEvent(event);
    }
}
