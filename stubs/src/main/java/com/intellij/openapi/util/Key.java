// Stand-in for the IntelliJ Platform API: a typed key for user data on a UserDataHolder.
package com.intellij.openapi.util;

public class Key<T> {
    private final String myName;

    public Key(String name) {
        this.myName = name;
    }

    public static <T> Key<T> create(String name) {
        return new Key<>(name);
    }

    public T get(UserDataHolder holder) {
        return holder == null ? null : holder.getUserData(this);
    }

    public void set(UserDataHolder holder, T value) {
        if (holder != null) {
            holder.putUserData(this, value);
        }
    }

    @Override
    public String toString() {
        return myName;
    }
}
