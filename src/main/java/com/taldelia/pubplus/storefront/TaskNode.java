/*
 * Doubly linked list node holding one element, with public links.
 */
package com.taldelia.pubplus.storefront;

public class TaskNode<E> {

    public TaskNode<E> prev = null;
    public TaskNode<E> next = null;
    private E obj;

    TaskNode(E _obj) {
        obj = _obj;
    }
}
