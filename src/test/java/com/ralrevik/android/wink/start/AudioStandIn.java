package com.ralrevik.android.wink.start;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.net.Uri;

import com.norrefen.common.R;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The panel's microphone and speaker, through Robolectric's AudioRecord and AudioTrack shadows: the microphone
 * gives a 440 Hz tone (PCM s16, little-endian) in real time, as a read of the device would take; the speaker
 * takes what the app plays and prints a line when it starts to play and for each second it played; the intercom's
 * chimes (raw start and stop, which the app plays with MediaPlayer) last half a second.
 */
public class AudioStandIn {
	private static long lastRead;
	private static long lastWrite;
	private static long frame;
	private static long played;

	public static void install(Context context) {
		for(int chime : new int[] {R.raw.start, R.raw.stop})
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.parse("android.resource://" + context.getPackageName() + "/" + chime)),
					new ShadowMediaPlayer.MediaInfo(500, 0));
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
				if(System.currentTimeMillis() - lastRead > 500)
					System.out.println("microphone: a tone");
				lastRead = System.currentTimeMillis();
				for(int i = 0; i + 1 < sizeInBytes; i += 2) {
					// stereo: each sample twice
					short sample = (short) (8000 * Math.sin(2 * Math.PI * 440 * (frame++ / 2) / 8000.0));
					audioData[offsetInBytes + i] = (byte) sample;
					audioData[offsetInBytes + i + 1] = (byte) (sample >> 8);
				}
				try {
					// 8000 stereo frames of 4 bytes a second
					Thread.sleep(sizeInBytes / 32);
				} catch(InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				return sizeInBytes;
			}
		});
		ShadowAudioTrack.addAudioDataListener((AudioTrack track, byte[] data, AudioFormat format) -> {
			if(System.currentTimeMillis() - lastWrite > 500) {
				System.out.println("speaker: plays");
				played = 0;
			}
			lastWrite = System.currentTimeMillis();
			if((played += data.length) % 32000 < data.length)
				System.out.println("speaker: " + played / 32000 + " s played");
		});
	}
}
