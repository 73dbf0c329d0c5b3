package com.zenrario.videojoiner.callback;

public interface FinishCallback {
    void onFinish();
}
