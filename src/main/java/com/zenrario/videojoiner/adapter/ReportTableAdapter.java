/*
 * Feeds a fixed-header table with one row per report entry. Row -1 is the header row of column
 * titles, column -1 is the fixed left column of usernames, and columns 0 to 5 hold the
 * per-specialty totals. The base class inflates the layout chosen by getCellLayoutId and fills it
 * with getCellText, using cell sizes read once here from dimension resources.
 */
package com.zenrario.videojoiner.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.zenrario.tazloc.R;
import com.zenrario.videojoiner.model.ReportData;

import java.util.ArrayList;

public class ReportTableAdapter extends TextTableAdapter {
    private final int tableWidth;
    private final int tableHeight;
    /**
     * Holds a copy of the caller's list made in the constructor, so later changes to the caller's
     * list do not reach the table.
     */
    private final ArrayList<ReportData> reports = new ArrayList<>();
    /**
     * Index 0 titles the fixed column -1, and indexes 1 to 6 title data columns 0 to 5.
     */
    private final ArrayList<String> headers = new ArrayList<>();

    public ReportTableAdapter(Context context, ArrayList<ReportData> reports) {
        super(context);
        this.reports.clear();
        this.reports.addAll(reports);
        this.headers.clear();
        this.headers.add("BE Name");
        this.headers.add("Total HCPs");
        this.headers.add("Cardiologist");
        this.headers.add("Endo./Diabetologist");
        this.headers.add("Consulting Physician");
        this.headers.add("General Practitioner");
        this.headers.add("Other ");
        final Resources res = context.getResources();
        tableWidth = res.getDimensionPixelSize(R.dimen.table_width);
        tableHeight = res.getDimensionPixelSize(R.dimen.table_height);
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getRowCount() {
        return reports.size();
    }

    @Override
    public int getColumnCount() {
        // One less than the header count because the first header belongs to the fixed column,
        // which gives 6 data columns.
        return headers.size()-1;
    }

    @Override
    public int getItemViewType(int row, int column) {
        // Negative rows form the header row and get the header layout; the fixed column of data
        // rows keeps type 1.
        if(row < 0) return 0;
        return 1;
    }

    @Override
    public int getHeight(int row) {
        return tableHeight;
    }

    @Override
    public int getWidth(int column) {
        return tableWidth;
    }

    @Override
    public int getCellLayoutId(int row, int column) {
        switch (getItemViewType(row, column)) {
            case 0:
                return R.layout.item_table1_header;
            case 1:
                return R.layout.item_table1;
            default:
                throw new RuntimeException("wtf?");
        }
    }

    @Override
    public String getCellText(int row, int column) {
        if(row == -1){
            // Shifted by one, so the corner cell (column -1) shows headers[0] and column 0 shows
            // headers[1].
            return headers.get(column+1);
        }
        if(column == -1){
           // A null or empty username shows as a blank cell.
           if(!TextUtils.isEmpty(reports.get(row).username)){
               return reports.get(row).username;
           }
           return "";
        }
        if(column == 0){
            return reports.get(row).total_count;
        }
        if(column == 1){
            return reports.get(row).cardiologisttotal;
        }
        if(column == 2){
            return reports.get(row).endototal;
        }
        if(column == 3){
            return reports.get(row).consultingtotal;
        }
        if(column==4){
            return reports.get(row).generaltotal;
        }
        if(column==5){
            return reports.get(row).othertotal;
        }
        return "(" + row + ", " + column + ")";
    }
}
