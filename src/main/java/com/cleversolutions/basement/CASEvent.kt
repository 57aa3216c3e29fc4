package com.cleversolutions.basement

import android.util.Log

/**
 * Linked list of listeners. A walk reads `next` before calling a node's value, and a removed node
 * keeps its `next`, so a listener may remove itself while it is called.
 */
class CASEvent<T> {
    class Node<T>(val value: T) {
        @Volatile
        var next: Node<T>? = null
            internal set
    }

    /**
     * Volatile, so walks made without the lock see the latest root.
     */
    @Volatile
    var root: Node<T>? = null
        private set

    @Synchronized
    fun add(value: T) {
        val node = Node(value)
        // New listeners go to the end, so they are called in the order they were added; duplicates
        // are allowed.
        var last = root
        if (last == null) {
            root = node
            return
        }
        while (last!!.next != null) last = last.next
        last.next = node
    }

    @Synchronized
    fun remove(value: T) {
        var prev: Node<T>? = null
        var node = root
        while (node != null) {
            // Matches by equals; only the first match is removed.
            if (node.value == value) {
                // The removed node keeps its next, so a walk standing on it goes on.
                if (prev == null) root = node.next else prev.next = node.next
                return
            }
            prev = node
            node = node.next
        }
    }

    fun handlerException(e: Throwable) {
        Log.e("CAS", "Catched event handler", e)
    }
}
