/*
 * Keeps elements first-in first-out in a ring array: start marks the head and length the element
 * count, so the tail slot is (start + length) modulo the array length. add writes at the tail and
 * doubles the array when it fills, while remove, poll, element and peek read from the head.
 * Iteration, contains and both toArray methods walk the same head-to-tail order. Removing a given
 * element and the bulk Collection operations throw UnsupportedOperationException.
 */
package com.fenbelor.aixcoder.lib;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Queue;

import org.jetbrains.annotations.NotNull;

/**
 * Circular queue
 */
public class CircularQueue<E> implements Queue<E> {
    private E[] Q;
    private int start, length;

    @SuppressWarnings("unchecked")
    CircularQueue(int size) {
        // One slot beyond the requested size is allocated, so a queue built with size 3 takes 3
        // adds before it first grows.
        Q = (E[]) new Object[size + 1];
        length = 0;
        start = 0;
    }

    public int size() {
        return length;
    }

    public boolean isEmpty() {
        return size() == 0;
    }

    public boolean contains(Object o) {
        for (E x : this) {
            if (o == null && x == null || o != null && o.equals(x)) {
                return true;
            }
        }
        return false;
    }

    @NotNull
    public Iterator<E> iterator() {
        return new Iterator<E>() {
            int curr = start;

            @Override
            public boolean hasNext() {
                // The walk ends at the tail slot: with start 3, length 2 and an array of 4, it
                // visits indexes 3 and 0 and stops at 1.
                return curr != (start + length) % Q.length;
            }

            @Override
            public E next() {
                E e = Q[curr];
                curr = (curr + 1) % Q.length;
                return e;
            }
        };
    }

    @NotNull
    public Object[] toArray() {
        Object[] ret = new Object[size()];
        int i = 0;
        for (E x : this) {
            ret[i] = x;
            i++;
        }
        return ret;
    }

    @NotNull
    @SuppressWarnings("unchecked")
    public <T> T[] toArray(@NotNull T[] a) {
        int size = size();
        // A fresh array of the argument's component type is filled first. It is returned as a copy
        // when a is too short; otherwise it is copied into a, and a null is written just past the
        // last element if a has room to spare.
        T[] elementData = (T[]) Array.newInstance(a.getClass().getComponentType(), size);
        int i = 0;
        for (E x : this) {
            elementData[i] = (T) x;
            i++;
        }
        if (a.length < size) {
            Object[] os = Arrays.copyOf(elementData, size, a.getClass());
            return (T[]) os;
        } else {
            System.arraycopy(elementData, 0, a, 0, size);
            if (a.length > size) {
                a[size] = null;
            }

            return a;
        }
    }

    @SuppressWarnings("unchecked")
    public boolean add(E val) {
        // one slot stays free so that a full queue differs from an empty one
        if (length == Q.length - 1) {
            // Growth doubles the array and unrolls the ring so the head lands at index 0. With an
            // array of 4, start 2 and elements at 2, 3 and 0, they move to 0, 1 and 2 of an 8-slot
            // array, and the new value goes to 3.
            E[] oldQ = Q;
            Q = (E[]) new Object[oldQ.length * 2];
            for (int i = 0; i < length; i++) {
                Q[i] = oldQ[(start + i) % oldQ.length];
            }
            start = 0;
        }
        Q[(start + length) % Q.length] = val;
        length++;
        return true;
    }

    public boolean remove(Object o) {
        throw new UnsupportedOperationException();
    }

    public boolean containsAll(@NotNull Collection<?> c) {
        throw new UnsupportedOperationException();
    }

    public boolean addAll(@NotNull Collection<? extends E> c) {
        throw new UnsupportedOperationException();
    }

    public boolean removeAll(@NotNull Collection<?> c) {
        throw new UnsupportedOperationException();
    }

    public boolean retainAll(@NotNull Collection<?> c) {
        throw new UnsupportedOperationException();
    }

    public void clear() {
        int curr = start;
        for (int i = 0; i < length; i++) {
            Q[(curr + i) % Q.length] = null;
        }
        start = 0;
        length = 0;
    }

    public boolean offer(E e) {
        return add(e);
    }

    public E remove() {
        if (isEmpty()) throw new NoSuchElementException();
        E e = Q[start];
        start = (start + 1) % Q.length;
        length--;
        return e;
    }

    public E poll() {
        // poll and peek return null on an empty queue where remove and element throw
        // NoSuchElementException, so through them a stored null looks the same as an empty queue.
        if (isEmpty()) return null;
        return remove();
    }

    public E element() {
        if (isEmpty()) throw new NoSuchElementException();
        else return Q[start];
    }

    public E peek() {
        if (isEmpty()) return null;
        else return element();
    }
}
