/*
 * Single-method callback, onCancel, that takes and returns nothing; a lambda can implement it.
 */
package com.zenrario.videojoiner.listeners;

public interface CancelListener {
    void onCancel();
}
