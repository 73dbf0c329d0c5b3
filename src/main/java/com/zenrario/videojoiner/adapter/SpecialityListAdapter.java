/*
 * Shows selectable specialities in a RecyclerView, drawing a selected row in green with a selected
 * background and others in black with an unselected one. Row taps go to one listener by adapter
 * position. selectSpeciality recomputes every isSelected flag from a name before redrawing.
 */
package com.zenrario.videojoiner.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenrario.tazloc.R;
import com.zenrario.videojoiner.model.SpecialitySelectionData;

import java.util.ArrayList;

public class SpecialityListAdapter extends RecyclerView.Adapter<SpecialityListAdapter.SpecialityViewHolder> {

    private ArrayList<SpecialitySelectionData> specialities = new ArrayList<>();
    private Activity activity;
    private SpecialityClickListener listener;

    public SpecialityListAdapter(Activity activity){
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        return specialities.size();
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    class SpecialityViewHolder extends RecyclerView.ViewHolder{

        private LinearLayout container;
        private TextView nameView;
        private SpecialityViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.txt_speciality_name);
            container = itemView.findViewById(R.id.lay_speciality);
            container.setOnClickListener(clickListener);
        }

        /**
         * As a field initializer it runs before the constructor body, so it exists when the
         * constructor registers it.
         */
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Can be RecyclerView.NO_POSITION during a pending update; it is forwarded without
                // a check.
                int position = getAdapterPosition();
                if(listener!=null){
                    listener.onItemClick(position, v);
                }
            }
        };
    }

    @Override
    public SpecialityViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_speciality_selection, parent, false);
        return new SpecialityViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SpecialityViewHolder viewHolder, int i) {
        try {
            viewHolder.container.setTag(specialities.get(i));
            viewHolder.nameView.setTag(specialities.get(i));
            viewHolder.nameView.setText(specialities.get(i).speciality_name);
            // Both branches reset color and background, since a reused holder would otherwise show
            // the previous row's selection style.
            if(specialities.get(i).isSelected){
                viewHolder.nameView.setTextColor(activity.getResources().getColor(R.color.clr_green));
                viewHolder.container.setBackgroundResource(R.drawable.btn_bg_speciality_selected);
            } else {
                viewHolder.nameView.setTextColor(activity.getResources().getColor(R.color.clr_black));
                viewHolder.container.setBackgroundResource(R.drawable.btn_bg_speciality_un_selected);
            }
        } catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Copies the items into the adapter's own list and redraws every row; passing an empty list
     * has the same effect as clearSpecialities.
     */
    public void setSpecialities(ArrayList<SpecialitySelectionData> items){
        specialities.clear();
        specialities.addAll(items);
        notifyDataSetChanged();
    }

    public void setListener(SpecialityClickListener listener){
        this.listener = listener;
    }

    /**
     * Matches on speciality_name, the same text shown in the row, and ignores case:
     * selectSpeciality("cardiology") marks an item named "Cardiology" and clears the rest.
     * Duplicate names are all marked, null marks none, and an empty list triggers no redraw.
     */
    public void selectSpeciality(String slctSpeciality){
        for(int i=0; i< specialities.size(); i++){
            specialities.get(i).isSelected = specialities.get(i).speciality_name.equalsIgnoreCase(slctSpeciality);
            notifyDataSetChanged();
        }
    }

    public void clearSpecialities(){
        specialities.clear();
        notifyDataSetChanged();
    }

    public interface SpecialityClickListener {
        void onItemClick(int position, View v);
    }
}
