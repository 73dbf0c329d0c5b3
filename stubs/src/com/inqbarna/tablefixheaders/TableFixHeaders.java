// Stand-in for TableFixHeaders' TableFixHeaders (not served by Maven Central): a table with a fixed header row
// and header column, laid out from a TableAdapter; dragging scrolls the body under the headers.
package com.inqbarna.tablefixheaders;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.inqbarna.tablefixheaders.adapters.TableAdapter;

public class TableFixHeaders extends ViewGroup {
    private TableAdapter adapter;
    private int rows, columns;
    private View[][] cells = new View[0][0]; // [row + 1][column + 1]
    private int scrollXOffset, scrollYOffset;
    private float lastX, lastY;

    public TableFixHeaders(Context context) {
        this(context, null);
    }

    public TableFixHeaders(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TableFixHeaders(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setClipChildren(true);
    }

    public TableAdapter getAdapter() {
        return adapter;
    }

    public void setAdapter(TableAdapter adapter) {
        this.adapter = adapter;
        removeAllViews();
        scrollXOffset = scrollYOffset = 0;
        rows = adapter == null ? 0 : adapter.getRowCount();
        columns = adapter == null ? 0 : adapter.getColumnCount();
        // This stub builds all cells here at once, each with a null convertView, and keeps them
        // until the next setAdapter. The library builds only the visible cells and recycles them
        // by getItemViewType, which this stub never calls.
        cells = new View[rows + 1][columns + 1];
        if (adapter != null) {
            // Body first, then header row/column, then the corner, so the headers draw over scrolled cells.
            for (int r = 0; r < rows; r++) for (int c = 0; c < columns; c++) addCell(r, c);
            for (int c = 0; c < columns; c++) addCell(-1, c);
            for (int r = 0; r < rows; r++) addCell(r, -1);
            addCell(-1, -1);
        }
        requestLayout();
        invalidate();
    }

    private void addCell(int row, int column) {
        View v = adapter.getView(row, column, null, this);
        if (v == null) return;
        cells[row + 1][column + 1] = v;
        addView(v, new LayoutParams(adapter.getWidth(column), adapter.getHeight(row)));
    }

    private int contentWidth() {
        int w = 0;
        for (int c = -1; c < columns; c++) w += adapter.getWidth(c);
        return w;
    }

    private int contentHeight() {
        int h = 0;
        for (int r = -1; r < rows; r++) h += adapter.getHeight(r);
        return h;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = 0, h = 0;
        if (adapter != null) {
            for (int r = -1; r < rows; r++) {
                for (int c = -1; c < columns; c++) {
                    View v = cells[r + 1][c + 1];
                    if (v != null) v.measure(MeasureSpec.makeMeasureSpec(adapter.getWidth(c), MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(adapter.getHeight(r), MeasureSpec.EXACTLY));
                }
            }
            w = contentWidth();
            h = contentHeight();
        }
        setMeasuredDimension(resolveSize(w + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(h + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (adapter == null) return;
        clampScroll();
        int top = getPaddingTop();
        for (int row = -1; row < rows; row++) {
            int height = adapter.getHeight(row);
            int left = getPaddingLeft();
            for (int col = -1; col < columns; col++) {
                int width = adapter.getWidth(col);
                View v = cells[row + 1][col + 1];
                if (v != null) {
                    int x = left - (col < 0 ? 0 : scrollXOffset);
                    int y = top - (row < 0 ? 0 : scrollYOffset);
                    v.layout(x, y, x + width, y + height);
                }
                left += width;
            }
            top += height;
        }
    }

    private void clampScroll() {
        int maxX = Math.max(0, contentWidth() - (getWidth() - getPaddingLeft() - getPaddingRight()));
        int maxY = Math.max(0, contentHeight() - (getHeight() - getPaddingTop() - getPaddingBottom()));
        scrollXOffset = Math.max(0, Math.min(scrollXOffset, maxX));
        scrollYOffset = Math.max(0, Math.min(scrollYOffset, maxY));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            lastX = event.getX();
            lastY = event.getY();
            return false;
        }
        // Take over once the finger really drags, so cell clicks still work.
        return event.getActionMasked() == MotionEvent.ACTION_MOVE
                && Math.hypot(event.getX() - lastX, event.getY() - lastY) > 16;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                scrollXOffset += (int) (lastX - event.getX());
                scrollYOffset += (int) (lastY - event.getY());
                lastX = event.getX();
                lastY = event.getY();
                requestLayout();
                return true;
            // This stub has no fling: scrolling stops when the finger lifts. The library keeps the
            // body moving at the speed of the drag.
            default:
                return super.onTouchEvent(event);
        }
    }
}
