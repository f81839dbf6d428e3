package com.peldano.twice;

import android.widget.Toast;

final class Audio359336$19 implements Runnable {
  final Audio359336 this$0;
  
  Audio359336$19(Audio359336 audio) {
    this.this$0 = audio;
  }
  
  @Override
  public final void run() {
    // Dialog 3 is dismissed first so the toast is not left under a progress dialog.
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
