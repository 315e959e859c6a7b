/*
 * Runs MicSource.captureLoop on the thread that startCapture creates, and returns once capturing
 * is cleared.
 */
package com.belrenor.scope;

class MicCaptureTask implements Runnable {
    final MicSource micSource;

    MicCaptureTask(MicSource micSource)
    {
        this.micSource = micSource;
    }

    @Override
    public void run()
    {
        micSource.captureLoop();
    }
}
