/*
 * Single click callback passing the item as Object, so implementers cast it.
 */
package com.dalretix.interfaces;

public interface RecyclerItemClickListener {
    void onRecyclerItemClick(Object obj);
}
