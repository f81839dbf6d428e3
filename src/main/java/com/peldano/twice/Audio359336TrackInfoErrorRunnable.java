/*
 * Closes dialog 3 and shows a long toast saying the track info could not be got, leaving the track
 * info fields unchanged.
 */
package com.peldano.twice;

import android.widget.Toast;

final class Audio359336TrackInfoErrorRunnable implements Runnable {
  final Audio359336 audio;
  
  Audio359336TrackInfoErrorRunnable(Audio359336 audio) {
    this.audio = audio;
  }
  
  @Override
  public final void run() {
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
