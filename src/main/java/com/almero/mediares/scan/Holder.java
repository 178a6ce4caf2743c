/*
 * Generic mutable box whose public value field can be reassigned after construction.
 */
package com.almero.mediares.scan;

public class Holder<T> {
    public T value;
    public Holder(T v) {
        this.value = v;
    }
}
