package com.tellerel.sdk2.listener;

/**
 * Handed to FloatManager.setOnClickListener by the caller and kept in FloatManager.floatListener.
 * FloatManager calls none of its members, so it has none.
 */
public interface EmptyListener {
}
