/*
 * Single-method callback, onOk, that takes and returns nothing; a lambda can implement it.
 */
package com.zenrario.videojoiner.listeners;

public interface OkListener {
    void onOk();
}
