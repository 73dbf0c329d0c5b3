/*
 * Feeds ContentData items to a spinner. The closed selection and every dropdown row go through one
 * shared builder. That builder writes content_name into the platform's simple dropdown item
 * layout.
 */
package com.zenrario.videojoiner.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zenrario.videojoiner.model.ContentData;

import java.util.ArrayList;

public class ContentSpinnerAdapter extends ArrayAdapter<ContentData> {

    public ContentSpinnerAdapter(Context context, ArrayList<ContentData> contents) {
        // Resource id 0 works because both view methods are overridden to inflate their own
        // layout, so ArrayAdapter's default inflation is never reached.
        super(context, 0, contents);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return buildView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return buildView(position, convertView, parent);
    }

    private View buildView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflates only when no recycled row is offered; text1 is the TextView inside that
            // platform layout.
            convertView = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
        }
        TextView textView = convertView.findViewById(android.R.id.text1);
        ContentData content = getItem(position);
        if(content != null && content.content_name!=null) {
            textView.setText(content.content_name);
        }
        return convertView;
    }
}
