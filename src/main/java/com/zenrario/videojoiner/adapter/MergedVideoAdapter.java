/*
 * Lists merged video files for one doctor fixed at construction. Each row is labeled with the
 * formatted doctor name plus a 1-based number and shows a thumbnail loaded through Glide. The card
 * and the delete icon route taps to separate listener methods, both keyed by adapter position. The
 * list changes only through setVideos and clearVideos, each of which redraws all rows.
 */
package com.zenrario.videojoiner.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.zenrario.tazloc.R;
import com.zenrario.videojoiner.model.DoctorData;
import com.zenrario.videojoiner.model.MergedVideoListData;

import java.util.ArrayList;

public class MergedVideoAdapter extends RecyclerView.Adapter<MergedVideoAdapter.MergedVideoViewHolder> {

    private ArrayList<MergedVideoListData> videos = new ArrayList<>();
    /**
     * Shared by every row; its name is the label for all videos, so rows differ only by their
     * number.
     */
    private DoctorData doctor;
    private Activity activity;
    private MergedVideoClickListener listener;

    public MergedVideoAdapter(Activity activity, DoctorData doctor){
        this.activity = activity;
        this.doctor = doctor;
    }

    @Override
    public int getItemCount() {
        return videos.size();
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    class MergedVideoViewHolder extends RecyclerView.ViewHolder{

        private CardView cardView;
        private TextView nameView;
        private ImageView thumbnailView;
        private ImageView deleteView;

        /**
         * The two listener fields are initialized before this body runs, so both are non-null when
         * attached.
         */
        private MergedVideoViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.txt_video_name);
            thumbnailView = itemView.findViewById(R.id.img_merge_video);
            deleteView = itemView.findViewById(R.id.ic_delete);
            deleteView.setOnClickListener(deleteClickListener);
            cardView = itemView.findViewById(R.id.lay_video_card);
            cardView.setOnClickListener(cardClickListener);
        }

        View.OnClickListener cardClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = getAdapterPosition();
                if(listener!=null){
                    listener.onItemClick(position, v);
                }
            }
        };

        /**
         * Reports only the position; this adapter never removes an item itself, so the list
         * changes only when setVideos or clearVideos is called.
         */
        View.OnClickListener deleteClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = getAdapterPosition();
                if(listener!=null){
                    listener.onDeleteClick(position, v);
                }
            }
        };
    }

    @Override
    public MergedVideoViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_merged_video, parent, false);
        return new MergedVideoViewHolder(view);
    }

    /**
     * SetTextI18n is suppressed because the label is built by concatenating the formatted name
     * with a number instead of through a resource.
     */
    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(MergedVideoViewHolder viewHolder, int i) {
        try {
            viewHolder.cardView.setTag(videos.get(i));
            viewHolder.nameView.setTag(videos.get(i));
            viewHolder.thumbnailView.setTag(videos.get(i));
            viewHolder.deleteView.setTag(videos.get(i));
            String DOCTOR_NAME;
            if(doctor.name.toLowerCase().startsWith("dr.")){
                String doc_name = doctor.name.substring(3).trim();
                DOCTOR_NAME = String.format(activity.getString(R.string.str_dr_name),doc_name);
            } else {
                DOCTOR_NAME = String.format(activity.getString(R.string.str_dr_name),doctor.name);
            }
            // Positions start at 0, so the first row reads the name followed by " 1" and the third
            // by " 3".
            viewHolder.nameView.setText(DOCTOR_NAME + " " + (i+1));
            // Glide loads the local file path as a Bitmap, which for a video yields a frame of it.
            // It shows the placeholder until that finishes and lets AUTOMATIC decide what to cache
            // on disk.
            Glide.with(activity)
                    .asBitmap()
                    .load(videos.get(i).videoFile.getAbsolutePath())
                    .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.AUTOMATIC)
                    .placeholder(R.drawable.icn_create_now_placeholder)
                    .into(viewHolder.thumbnailView);
        } catch (Exception e){
            // A null doctor name or videoFile ends up here; the stack trace is printed and the row
            // keeps what it last showed.
            e.printStackTrace();
        }

    }

    public void setVideos(ArrayList<MergedVideoListData> items){
        videos.clear();
        videos.addAll(items);
        notifyDataSetChanged();
    }

    public void setListener(MergedVideoClickListener listener){
        this.listener = listener;
    }

    public void clearVideos(){
        videos.clear();
        notifyDataSetChanged();
    }

    public interface MergedVideoClickListener {
        void onItemClick(int position, View v);
        void onDeleteClick(int position, View v);
    }
}
