// Stand-in for the IntelliJ Platform API: a list model over a java.util.List.
package com.intellij.ui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import javax.swing.AbstractListModel;

public class CollectionListModel<T> extends AbstractListModel<T> {
    private final List<T> items;

    public CollectionListModel() {
        items = new ArrayList<>();
    }

    public CollectionListModel(Collection<? extends T> items) {
        this.items = new ArrayList<>(items);
    }

    @Override
    public int getSize() {
        return items.size();
    }

    @Override
    public T getElementAt(int index) {
        return items.get(index);
    }

    public void add(T item) {
        items.add(item);
        fireIntervalAdded(this, items.size() - 1, items.size() - 1);
    }

    public void add(List<? extends T> list) {
        if (list.isEmpty()) {
            return;
        }
        int from = items.size();
        items.addAll(list);
        fireIntervalAdded(this, from, items.size() - 1);
    }

    public void removeAll() {
        int size = items.size();
        items.clear();
        if (size > 0) {
            fireIntervalRemoved(this, 0, size - 1);
        }
    }

    public void replaceAll(List<? extends T> list) {
        removeAll();
        add(list);
    }

    public List<T> getItems() {
        return Collections.unmodifiableList(items);
    }

    public List<T> toList() {
        return new ArrayList<>(items);
    }
}
