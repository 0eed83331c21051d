/*
 * Stand-in for the collection library's Pair, which no registry serves: two public fields,
 * first and second, set by the constructor. AdminException keeps each back-end error as a Pair
 * of its code and its text.
 */
package com.objectspace.jgl;

public class Pair {

    public Object first;

    public Object second;

    public Pair(Object first, Object second) {
        this.first = first;
        this.second = second;
    }
}
