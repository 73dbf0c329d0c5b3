// Stand-in for TableFixHeaders' TableAdapter (not served by Maven Central): what the table asks its adapter.
package com.inqbarna.tablefixheaders.adapters;

import android.view.View;
import android.view.ViewGroup;

/** Rows run -1..getRowCount()-1 and columns -1..getColumnCount()-1; index -1 is the fixed header. */
public interface TableAdapter {
    int getRowCount();

    int getColumnCount();

    View getView(int row, int column, View convertView, ViewGroup parent);

    /** Height of a row in px. */
    int getHeight(int row);

    /** Width of a column in px. */
    int getWidth(int column);

    int getItemViewType(int row, int column);

    int getViewTypeCount();
}
