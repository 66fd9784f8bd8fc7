/*
 * Receives intercom audio over UDP on the intercom port and plays it through a stereo 16-bit 8 kHz
 * AudioTrack on its own thread. A single-byte datagram from AudioSender.sendCommand marks the
 * start or stop of a session. A 320-byte datagram carries PCM, which is played only inside a
 * session. Each state change and each played chunk is announced as a local "audio.action"
 * broadcast. The outer loop in run opens the socket and track, the inner loop receives until
 * pauseAudio, and shutdown ends both loops.
 */
package com.norrefen.common.intercom;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.support.v4.content.LocalBroadcastManager;

import com.norrefen.common.R;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import app.logging.Logger;

/**
 * A simple class that plays pcm data to an AudioTrack
 *
 */
public final class AudioPlayer extends Thread {

    // Sample rate of 8khz
    private static final int SAMPLE_RATE = 8000;

    private Context context;
    private DatagramSocket socket;
    private DatagramPacket packet;
    private AudioTrack audioTrack;
    private byte[] buffer;
    private String localIp;

    /**
     * Ends the outer loop of run; volatile so the write made in shutdown on another thread is seen
     * by the player thread.
     */
    private volatile boolean running = true;
    boolean playing = true;

    /**
     * True from a start command until a stop command or a receive timeout; gates both playback and
     * the stop broadcast, and is touched only on the player thread.
     */
    private boolean started = false;

    /**
     * Instantiates this AudioPlayer
     */
    public AudioPlayer(Context context) {
        this.context = context;
        // Looked up once. A datagram whose sender matches it is this device's own broadcast coming
        // back, and it is dropped below; if it is null, no datagram is handled.
        this.localIp = NetworkUtils.getLocalIpAddress();
    }

    /**
     * Sets the priority of the running thread to high and allocates a byte
     * buffer and AudioTrack
     *
     * @see android.media.AudioTrack
     */
    @Override
    public final void run() {

        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        Logger.info("AudioPlayer running on: " + localIp);

        while (isRunning()) {

            try {
                // The minimum buffer for an AudioTrack
                int bufSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
                // Create an AudioTrack to write to
                audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, bufSize, AudioTrack.MODE_STREAM);
                // A socket to listen for incoming UDP packets
                socket = new DatagramSocket(IntercomPort.PORT);
                socket.setBroadcast(true);
                // After 3000 ms with no datagram, receive throws SocketTimeoutException, which
                // ends a session whose sender vanished without a stop command.
                socket.setSoTimeout(3000);

                // Our byte buffer of PCM data
                buffer = new byte[321];
                // Our incoming packet
                packet = new DatagramPacket(buffer, buffer.length);
                // Play our audio track
                audioTrack.play();
            } catch (final SocketException e) {
                Logger.error("SocketException: " + e.getMessage());
            }

            while (isPlaying()) {
                try {
                    if (socket != null) {
                        // Wait for an incoming UDP packet to arrive
                        socket.receive(packet);
                        // Get the data from the datagram packet
                        byte[] data = packet.getData();
                        Intent audioIntent = new Intent("audio.action");

                        // Drops datagrams from this device's own address, since AudioSender
                        // broadcasts to the same port this socket listens on.
                        if (localIp != null && !localIp.equals(packet.getAddress().getHostAddress())) {

                            // The buffer holds 321 bytes, so a datagram longer than 320 bytes
                            // reports length 321 and matches neither branch; only lengths of
                            // exactly 1 or 320 are used.
                            if(packet.getLength() == 1) {
                                // 127 (Byte.MAX_VALUE) is AudioSender's start command and -128
                                // (Byte.MIN_VALUE) its stop command; any other single byte is
                                // ignored.
                                switch(data[0]) {
                                    case Byte.MAX_VALUE:
                                    {
                                        started = true;
                                        IntercomService.playSound(context, R.raw.start);

                                        String incomingIp = packet.getSocketAddress().toString();
                                        Logger.info("START audio from: " + incomingIp);

                                        audioIntent.putExtra("audio.started", true);
                                        audioIntent.putExtra("incoming.ip", incomingIp);
                                        LocalBroadcastManager.getInstance(context).sendBroadcast(audioIntent);
                                    } break;
                                    case Byte.MIN_VALUE:
                                    {
                                        Logger.info("STOP audio");
                                        // Stop is acted on only after a start, so a duplicate or
                                        // stray stop plays no sound and sends no broadcast.
                                        if (started) {
                                            IntercomService.playSound(context, R.raw.stop);

                                            audioIntent.putExtra("audio.started", false);
                                            LocalBroadcastManager.getInstance(context).sendBroadcast(audioIntent);

                                            started = false;
                                        }
                                    } break;
                                }
                            } else if (packet.getLength() == 320 && started){
                                // Write our data to our audio track
                                audioTrack.write(data, 0, 320);

                                // Magnitude of the first little-endian 16-bit sample only: bytes
                                // 0x10 and 0xFF give 0xFF10, which is -240 as a short, so amp is
                                // 240. Widening to int before Math.abs turns -32768 into 32768.
                                int amp = Math.abs((short) ((buffer[1] << 8) | (buffer[0] & 0xFF)));

                                audioIntent.putExtra("audio.amp", amp);
                                LocalBroadcastManager.getInstance(context).sendBroadcast(audioIntent);
                            }
                        }
                    }
                } catch (SocketTimeoutException e) {
                    // A timeout inside a session ends it as a stop would, but without the stop
                    // sound; outside a session it is only the idle wake-up of receive.
                    if (started) {
                        Logger.info("SocketTimeoutException: forcing intercom to stop");

                        Intent audioIntent = new Intent("audio.action");
                        audioIntent.putExtra("audio.started", false);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(audioIntent);

                        started = false;
                    }
                } catch (SocketException e) {
                    Logger.info("SocketException: " + e);
                } catch (IOException e) {
                    Logger.info("IOException: " + e);
                }
            }

            if (audioTrack != null) {
                audioTrack.stop();
                audioTrack.release();
            }
            if (socket != null) {
                socket.close();
            }

            // Reset so the next pass ignores PCM until a new start command arrives.
            started = false;
            Logger.info("AudioPlayer stopped");
        }

        Logger.info("AudioPlayer ended");
    }

    synchronized private boolean isRunning() {
        return running;
    }

    synchronized private boolean isPlaying() {
        return playing;
    }

    /**
     * Ends only the inner loop; while running is still true, run goes on to begin another pass.
     */
    synchronized public final void pauseAudio() {
        Logger.info("pauseAudio");
        playing = false;
    }

    synchronized public final void unpause() {
        Logger.info("unpause");
        playing = true;
    }

    /**
     * pauseAudio and the running flag end both loops. Closing the socket makes a receive that is
     * blocked for up to 3000 ms throw a SocketException at once.
     */
    public final void shutdown() {
        Logger.info("shutdown");
        pauseAudio();
        running = false;
        if (socket != null) {
            socket.close();
        }
    }
}
