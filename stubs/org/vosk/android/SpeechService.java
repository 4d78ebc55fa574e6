// A small stand-in for Vosk's Android SpeechService (not served by any registry), written for
// this project: reads mono 16-bit PCM from AudioRecord on its own thread, feeds the real
// Recognizer and calls the listener on the main looper.
package org.vosk.android;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import org.vosk.Recognizer;

public class SpeechService {

    private final Recognizer recognizer;
    private final AudioRecord recorder;
    // 0.2 s of samples per read.
    private final int chunk;
    private final Handler main = new Handler(Looper.getMainLooper());

    private Thread thread;
    // Cleared by stop(): results still queued on the main looper are then dropped.
    private volatile boolean running;

    public SpeechService(Recognizer recognizer, float sampleRate) throws IOException {
        this.recognizer = recognizer;
        int rate = (int) sampleRate;
        chunk = Math.round(rate * 0.2f);
        int min = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, rate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(min, chunk * 2));
        if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
            recorder.release();
            throw new IOException("Failed to initialize recorder. Microphone might be already in use.");
        }
    }

    public boolean startListening(RecognitionListener listener) {
        if (thread != null) return false;
        running = true;
        thread = new Thread(() -> run(listener), "vosk-speech");
        thread.start();
        return true;
    }

    private void run(RecognitionListener listener) {
        short[] buffer = new short[chunk];
        try {
            recorder.startRecording();
            if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING)
                throw new IOException("Failed to start recording. Microphone might be already in use.");
            while (running) {
                int n = recorder.read(buffer, 0, buffer.length);
                if (n < 0) throw new IOException("AudioRecord read failed: " + n);
                if (!running) break;
                if (recognizer.acceptWaveForm(buffer, n)) {
                    String result = recognizer.getResult();
                    post(() -> listener.onResult(result));
                } else {
                    String partial = recognizer.getPartialResult();
                    post(() -> listener.onPartialResult(partial));
                }
            }
            recorder.stop();
            String last = recognizer.getFinalResult();
            main.post(() -> listener.onFinalResult(last));
        } catch (Exception e) {
            try { recorder.stop(); } catch (IllegalStateException ignored) { }
            post(() -> listener.onError(e));
        }
    }

    private void post(Runnable r) {
        main.post(() -> { if (running) r.run(); });
    }

    // Ends the thread, which then posts onFinalResult. Waits for it, so shutdown() may release.
    public boolean stop() {
        Thread t = thread;
        if (t == null) return false;
        running = false;
        thread = null;
        t.interrupt();
        try {
            t.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return true;
    }

    public void shutdown() {
        stop();
        recorder.release();
    }
}
