// Stand-in for EasyRecyclerAdapters' EasyRecyclerAdapter: a list of mixed items, one view type per bound item class.
package com.carlosdelachica.easyrecycleradapters.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class EasyRecyclerAdapter extends RecyclerView.Adapter<EasyViewHolder> {
    private final BaseEasyViewHolderFactory factory;
    private final List<Class> valueClasses = new ArrayList<>();
    private final List<Object> items = new ArrayList<>();
    private EasyViewHolder.OnItemClickListener listener;

    public EasyRecyclerAdapter(BaseEasyViewHolderFactory factory) {
        this.factory = factory;
    }

    // The factory decides the holder for each class, so holderClass is not needed here.
    public void bind(Class valueClass, Class<? extends EasyViewHolder> holderClass) {
        valueClasses.add(valueClass);
    }

    public void setOnClickListener(EasyViewHolder.OnItemClickListener listener) {
        this.listener = listener;
    }

    public void add(Object item) {
        items.add(item);
        notifyItemInserted(items.size() - 1);
    }

    public void add(Object item, int index) {
        items.add(index, item);
        notifyItemInserted(index);
    }

    public void addAll(List items) {
        int start = this.items.size();
        this.items.addAll(items);
        notifyItemRangeInserted(start, items.size());
    }

    public Object get(int position) {
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return valueClasses.indexOf(items.get(position).getClass());
    }

    @Override
    public EasyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return factory.create(valueClasses.get(viewType), parent);
    }

    @Override
    public void onBindViewHolder(final EasyViewHolder holder, int position) {
        holder.bindTo(items.get(position));
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onItemClick(holder.getAdapterPosition(), v);
            }
        });
    }
}
