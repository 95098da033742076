package com.jalviria.VacronGo.host;

import android.media.AudioTrack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/** Host configuration: an AudioTrack that keeps what it is given to play. */
@Implements(AudioTrack.class)
public class AudioOut extends ShadowAudioTrack {
	/** "rate/channels/bytes" for each write, 16-bit samples counted as two bytes. */
	public static final List<String> written = Collections.synchronizedList(new ArrayList<String>());
	@RealObject
	private AudioTrack track;

	/**
	 * Logs the write and reports the whole buffer as taken, so playback never sees a short write.
	 */
	@Implementation
	protected int native_write_byte(byte[] data, int off, int size, int format, boolean blocking) {
		written.add(track.getSampleRate() + "/" + track.getChannelCount() + "/" + size);
		return size;
	}

	@Implementation
	protected int native_write_short(short[] data, int off, int size, int format, boolean blocking) {
		// size counts shorts; doubled so both paths log bytes (1024 shorts log as 2048), while the
		// return value stays in shorts.
		written.add(track.getSampleRate() + "/" + track.getChannelCount() + "/" + size * 2);
		return size;
	}
}
