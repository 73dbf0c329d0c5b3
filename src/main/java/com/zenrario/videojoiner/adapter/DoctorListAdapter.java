/*
 * Shows a list of doctors in a RecyclerView, one row per DoctorData with a formatted name, and
 * reports row taps by adapter position to a single registered listener. Callers replace or empty
 * the list with setDoctors or clearDoctors, each of which redraws every row. The listener is read
 * on each tap, so it can be set at any time.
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
import com.zenrario.videojoiner.model.DoctorData;

import java.util.ArrayList;

public class DoctorListAdapter extends RecyclerView.Adapter<DoctorListAdapter.DoctorViewHolder> {

    private ArrayList<DoctorData> doctors = new ArrayList<>();
    private Activity activity;
    private DoctorClickListener listener;

    public DoctorListAdapter(Activity activity){
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        return doctors.size();
    }

    @Override
    public long getItemId(int i) {
        // The id is just the position, so it does not follow an item when the list changes.
        return i;
    }

    class DoctorViewHolder extends RecyclerView.ViewHolder{

        private LinearLayout container;
        private TextView nameView;
        private DoctorViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.txt_doctor_name);
            container = itemView.findViewById(R.id.lay_doctor_name);
            container.setOnClickListener(clickListener);
        }

        /**
         * Instance field initializers run before the constructor body, so this listener already
         * exists when the constructor attaches it to the container.
         */
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition can return RecyclerView.NO_POSITION while an update is
                // pending, and that value is passed to the listener as is.
                int position = getAdapterPosition();
                if(listener!=null){
                    listener.onItemClick(position, v);
                }
            }
        };
    }

    @Override
    public DoctorViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_doctors_list, parent, false);
        return new DoctorViewHolder(view);
    }

    @Override
    public void onBindViewHolder(DoctorViewHolder viewHolder, int i) {
        try {
            viewHolder.container.setTag(doctors.get(i));
            viewHolder.nameView.setTag(doctors.get(i));
            String DOCTOR_NAME;
            // The prefix test ignores case: a name like "DR. X" becomes " X" after dropping three
            // characters, then "X" after trim, and only that bare name goes into the str_dr_name
            // format.
            if(doctors.get(i).name.toLowerCase().startsWith("dr.")){
                String doc_name = doctors.get(i).name.substring(3).trim();
                DOCTOR_NAME = String.format(activity.getString(R.string.str_dr_name),doc_name);
            } else {
                DOCTOR_NAME = String.format(activity.getString(R.string.str_dr_name),doctors.get(i).name);
            }
            viewHolder.nameView.setText(DOCTOR_NAME);
        } catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * The items are copied into the adapter's own list, so later changes to the caller's list are
     * not shown until setDoctors is called again.
     */
    public void setDoctors(ArrayList<DoctorData> items){
        doctors.clear();
        doctors.addAll(items);
        notifyDataSetChanged();
    }

    public void setListener(DoctorClickListener listener){
        this.listener = listener;
    }

    public void clearDoctors(){
        doctors.clear();
        notifyDataSetChanged();
    }

    public interface DoctorClickListener {
        void onItemClick(int position, View v);
    }
}
