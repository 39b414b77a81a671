/*
 * Callback that hands a clicked item of any type to its listener.
 */
package ru.selbedex.mid.adapter;

public interface ItemClick<T> {
    void onItemClick(T t);
}
