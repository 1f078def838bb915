// Stand-in for EasyRecyclerAdapters' BaseEasyViewHolderFactory: makes the holder for an item class.
package com.carlosdelachica.easyrecycleradapters.adapter;

import android.content.Context;
import android.view.ViewGroup;

public abstract class BaseEasyViewHolderFactory {
    protected Context context;

    public BaseEasyViewHolderFactory(Context context) {
        this.context = context;
    }

    public abstract EasyViewHolder create(Class valueClass, ViewGroup parent);
}
