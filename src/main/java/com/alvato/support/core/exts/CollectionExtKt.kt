/*
 * Index checks and list or iterator helpers that turn exceptions, empty lists and exhausted
 * iterators into null or a printed stack trace.
 */
package com.alvato.support.core.exts

import java.util.LinkedList

/**
 * For an empty collection size - 1 is -1, so every index, 0 included, counts as out.
 */
fun <T> Collection<T>.isIndexOut(index: Int): Boolean {
    return index < 0 || index > this.size - 1
}

fun <T> Collection<T>.isIndexIn(index: Int): Boolean {
    return !isIndexOut(index)
}

fun<T> LinkedList<T>.addLastSafe(t: T) {
    try {
        this.addLast(t)
    }catch (e: Throwable){
        e.printStackTrace()
    }
}

fun<T> LinkedList<T>.removeSafe(t: T) {
    try {
        this.remove(t)
    }catch (e: Throwable){
        e.printStackTrace()
    }
}

/**
 * LinkedList.last throws NoSuchElementException on an empty list, which becomes null here.
 */
fun<T> LinkedList<T>.getLastSafe(): T? {
    return try {
        this.last
    }catch (e: Throwable){
        e.printStackTrace()
        null
    }
}

fun<T> List<T>.firstSafe(): T? {
    return if (this.isEmpty()) null else this[0]
}

/**
 * An exhausted iterator yields null without printing, so a null result can also be a null element.
 */
fun <E> Iterator<E?>.nextSafe(): E? {
    return try {
        this.next()
    }catch (e: Throwable){
        null
    }
}

fun <T> List<T>.getFirstSafe(): T? = firstSafe()
