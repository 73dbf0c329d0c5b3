/*
 * Shows selectable languages in a RecyclerView and styles each row from its isSelected flag: green
 * text with a selected background, or black text with an unselected one. Taps go to a single
 * listener by adapter position. selectLanguage rewrites every flag from a language id and redraws,
 * so the highlighted row follows the last id passed in.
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
import com.zenrario.videojoiner.model.LanguageSelectionData;

import java.util.ArrayList;

public class LanguageListAdapter extends RecyclerView.Adapter<LanguageListAdapter.LanguageViewHolder> {

    private ArrayList<LanguageSelectionData> languages = new ArrayList<>();
    private Activity activity;
    private LanguageClickListener listener;

    public LanguageListAdapter(Activity activity){
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        return languages.size();
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    class LanguageViewHolder extends RecyclerView.ViewHolder{

        private LinearLayout container;
        private TextView nameView;
        private LanguageViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.txt_language_name);
            container = itemView.findViewById(R.id.lay_language);
            container.setOnClickListener(clickListener);
        }

        /**
         * Created as a field initializer, which runs before the constructor body, so it is
         * non-null when attached to the container.
         */
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // May be RecyclerView.NO_POSITION if tapped during a pending update; the listener
                // gets it unchanged.
                int position = getAdapterPosition();
                if(listener!=null){
                    listener.onItemClick(position, v);
                }
            }
        };
    }

    @Override
    public LanguageViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_language_selection, parent, false);
        return new LanguageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(LanguageViewHolder viewHolder, int i) {
        try {
            viewHolder.container.setTag(languages.get(i));
            viewHolder.nameView.setTag(languages.get(i));
            viewHolder.nameView.setText(languages.get(i).lang_name);
            // Both branches set the color and the background, because a recycled holder still
            // carries the styling of the row it showed before.
            if(languages.get(i).isSelected){
                viewHolder.nameView.setTextColor(activity.getResources().getColor(R.color.clr_green));
                viewHolder.container.setBackgroundResource(R.drawable.btn_bg_language_selected);
            } else {
                viewHolder.nameView.setTextColor(activity.getResources().getColor(R.color.clr_black));
                viewHolder.container.setBackgroundResource(R.drawable.btn_bg_language_un_selected);
            }
        } catch (Exception e){
            e.printStackTrace();
        }

    }

    public void setLanguages(ArrayList<LanguageSelectionData> items){
        // Any exception from the copy, for example a null items list after the clear has run, is
        // printed rather than thrown, and notifyDataSetChanged is then skipped.
        try {
            languages.clear();
            languages.addAll(items);
            notifyDataSetChanged();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public void setListener(LanguageClickListener listener){
        this.listener = listener;
    }

    /**
     * Matches on lang_id, not the shown lang_name, and ignores case: with ids "en" and "fr",
     * selectLanguage("EN") sets the first true and the second false. Every item whose id matches
     * is marked. A null argument leaves all unmarked because equalsIgnoreCase(null) is false, and
     * an empty list triggers no redraw.
     */
    public void selectLanguage(String slctLang){
        for(int i=0; i< languages.size(); i++){
            languages.get(i).isSelected = languages.get(i).lang_id.equalsIgnoreCase(slctLang);
            notifyDataSetChanged();
        }
    }

    public void clearLanguages(){
        try {
            languages.clear();
            notifyDataSetChanged();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public interface LanguageClickListener {
        void onItemClick(int position, View v);
    }
}
