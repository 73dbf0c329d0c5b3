package com.zenrario.videojoiner.callback;

public interface CompletionCallback {
    void onComplete();
}
