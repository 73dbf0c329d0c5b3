/*
 * Turns every table cell into a text cell. getView inflates the subclass's layout only when no
 * recycled view is passed in, and then always writes the subclass's text into that view.
 */
package com.zenrario.videojoiner.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public abstract class TextTableAdapter extends com.inqbarna.tablefixheaders.adapters.BaseTableAdapter {
    private final Context context;
    private final LayoutInflater inflater;

    public TextTableAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }
    private void setCellText(View cell, String text) {
        // Each layout returned by getCellLayoutId must contain a TextView with the id
        // android.R.id.text1.
        TextView tv = cell.findViewById(android.R.id.text1);
        tv.setText(text);
    }

    @Override
    public View getView(int row, int column, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(getCellLayoutId(row, column), parent, false);
        }
        setCellText(view, getCellText(row, column));
        return view;
    }

    public abstract String getCellText(int row, int column);
    public abstract int getCellLayoutId(int row, int column);
}
