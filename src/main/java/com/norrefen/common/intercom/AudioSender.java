/*
 * Records stereo 16-bit 8 kHz audio from the microphone and broadcasts it in 320-byte UDP
 * datagrams to the intercom port, for AudioPlayer on other devices. The constructor builds the
 * socket, packet and recorder. start sends the start command byte and queues run on a
 * single-thread executor. stop clears recording and sends the stop byte. shutdown closes the
 * socket and releases the recorder on that same executor.
 */
package com.norrefen.common.intercom;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.logging.Logger;

/**
 * An <em>AudioSender</em> class that sends out UDP packets
 * from its microphone
 */
public final class AudioSender implements Runnable {

    // Sample rate of 8khz
    private static final int SAMPLE_RATE = 8000;

    // Are we currently recording
    volatile boolean recording;
    // Our byte buffer for recorded audio
    private byte[] buffer;

    // Our audio recorder
    private AudioRecord recorder;
    /**
     * One worker runs each recording loop and the final release, in the order they were submitted.
     */
    final ExecutorService executor;
    DatagramPacket packet;
    DatagramSocket socket;

    int amplitude;

    public AudioSender(Context context) {
        recording = false;
        executor = Executors.newSingleThreadExecutor();

        try {
            // Get our local broadcast address
            InetAddress broadcast = NetworkUtils.getBroadcastAddress(context);
            Logger.info("Broadcast: " + broadcast.toString());

            // Open our UDP socket
            socket = new DatagramSocket();
            socket.setBroadcast(true);

            // 320 bytes is 80 stereo frames of 2 channels times 2 bytes each, or 10 ms at 8000
            // frames per second, the chunk size AudioPlayer plays.
            buffer = new byte[320];
            packet = new DatagramPacket(buffer, buffer.length, broadcast, IntercomPort.PORT);
            // The minimum buffer for an AudioRecord
            int bufSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);
            // Create an AudioRecord to record audio
            recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT, bufSize);
        } catch (final SocketException e) {
            Logger.error("SocketException: " + e.getMessage());
        } catch (final IOException e) {
            Logger.error("IOException: " + e.getMessage());
        }
    }

    @Override
    public final void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        Logger.info("Start Recording");

        // If the constructor failed or the recorder did not initialise, run returns without
        // sending anything.
        if (recorder != null && recorder.getState() == AudioRecord.STATE_INITIALIZED) {
            recorder.startRecording();

            // recording is volatile, so a stop or shutdown on another thread ends this loop after
            // the current read.
            while (recording) {
                recorder.read(buffer, 0, 320);

                try {
                    // Magnitude of the first sample, computed as in AudioPlayer: bytes 0 and 1
                    // form a little-endian short, then its absolute value is taken.
                    amplitude = (short) ((buffer[1] << 8) | (buffer[0] & 0xFF));
                    amplitude = Math.abs(amplitude);

                    packet.setData(buffer);
                    socket.send(packet);
                } catch (final IOException e) {
                    Logger.error("IOException: " + e.getMessage());
                }
            }

            recorder.stop();

            Logger.info("Recording ended");
        }
    }

    public final void start() {
        recording = true;
        // Sends 127, which AudioPlayer treats as the start of a session.
        sendCommand(Byte.MAX_VALUE);
        executor.execute(this);
    }

    public final void stop() {
        recording = false;
        // Sends -128, which AudioPlayer treats as a stop; the recording loop ends after its
        // current read.
        sendCommand(Byte.MIN_VALUE);
    }

    public final void shutdown() {
        Logger.info("shutdown");
        recording = false;
        if (socket != null) {
            socket.close();
        }

        // isShutdown keeps a second shutdown call from submitting to a closed executor, which
        // would throw RejectedExecutionException.
        if (recorder != null && !executor.isShutdown()) {
            // Release on the worker so it happens after the recording loop ends
            executor.execute(new Runnable() {
                @Override
                public final void run() {
                    recorder.release();
                }
            });
        }
        // Queued tasks still run after shutdown, so the release follows the last recording loop.
        executor.shutdown();
    }

    final void sendCommand(final byte command) {
        // packet is null when the constructor failed before building it; then no command is sent.
        if (packet == null) {
            return;
        }
        // Sent on a new thread so the caller does not wait on network I/O; the command goes to the
        // same broadcast address and port as the audio.
        Thread t = new Thread(new Runnable() {
            @Override
            public final void run() {
                byte data[] = { command };
                DatagramPacket commandPacket = new DatagramPacket(data, data.length, packet.getAddress(), packet.getPort());
                try {
                    socket.send(commandPacket);
                } catch (IOException e) {
                    Logger.error("IOException: " + e.getMessage());
                }
            }
        });

        t.start();
    }
}
