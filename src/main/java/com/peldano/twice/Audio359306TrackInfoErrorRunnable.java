/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched; the progress
 * dialog and the track-info fields are left as they were.
 */
package com.peldano.twice;

import android.widget.Toast;

final class Audio359306TrackInfoErrorRunnable implements Runnable {

	Audio359306TrackInfoErrorRunnable(Audio359306 audio) {
		this.audio = audio;
		}

	final Audio359306 audio;

	@Override
	public void run() {

		audio.removeDialog(3);

		// show toast only

		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
