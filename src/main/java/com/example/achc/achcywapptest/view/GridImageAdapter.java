/*
 * Feeds a RecyclerView grid from a list of picked media. Each picture cell loads its file path
 * through Glide, and one extra cell after the last picture stands for adding more until the count
 * reaches selectMax. Taps on the add cell go to the listener given at construction. Taps on a
 * picture go to the optional item listener with the picture's current position.
 */
package com.example.achc.achcywapptest.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.example.achc.achcywapptest.R;
import com.luck.picture.lib.entity.LocalMedia;

import java.util.ArrayList;
import java.util.List;

/** The feedback's picture grid: the chosen pictures, then an add cell while there is room. */
public class GridImageAdapter extends RecyclerView.Adapter<GridImageAdapter.ViewHolder> {
    private final Context context;
    private final onAddPicClickListener addListener;
    private List<LocalMedia> list = new ArrayList<>();
    private int selectMax = 9;
    private OnItemClickListener itemListener;

    public interface onAddPicClickListener {
        void onAddPicClick();
    }

    public interface OnItemClickListener {
        void onItemClick(int position, View v);
    }

    public GridImageAdapter(Context context, onAddPicClickListener addListener) {
        this.context = context;
        this.addListener = addListener;
    }

    /**
     * The list is kept as given, not copied, and nothing is redrawn here; the grid shows the
     * change once the adapter is notified.
     */
    public void setList(List<LocalMedia> list) {
        this.list = list;
    }

    public void setSelectMax(int selectMax) {
        this.selectMax = selectMax;
    }

    public void setOnItemClickListener(OnItemClickListener itemListener) {
        this.itemListener = itemListener;
    }

    @Override
    public int getItemCount() {
        // There is one cell more than the pictures while below the limit: 3 pictures with
        // selectMax 9 give 4 cells, and 9 pictures give 9 cells and no add cell.
        return list.size() < selectMax ? list.size() + 1 : list.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.gv_filter_image, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The add cell is the one just past the last picture, for example position 3 in a list of
        // 3. Its listener is set on every bind because the holder may come from a picture cell.
        if (position == list.size()) {
            holder.image.setImageResource(android.R.drawable.ic_input_add);
            holder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addListener.onAddPicClick();
                }
            });
            return;
        }
        Glide.with(context).load(list.get(position).getPath()).centerCrop().into(holder.image);
        // Holders are reused, so the listener is set again on each bind. It reads the adapter
        // position at tap time, so a cell that has shifted reports where it is now.
        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemListener != null) {
                    itemListener.onItemClick(holder.getAdapterPosition(), v);
                }
            }
        });
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;

        ViewHolder(View view) {
            super(view);
            image = (ImageView) view.findViewById(R.id.fiv);
        }
    }
}
