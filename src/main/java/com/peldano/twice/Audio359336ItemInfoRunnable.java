package com.peldano.twice;

final class Audio359336ItemInfoRunnable implements Runnable {
  final Audio359336 audio;
  
  final AudioItem item;
  
  Audio359336ItemInfoRunnable(Audio359336 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void run() {
    // Unlike the info callback, updateLastActivityTime runs before the fields are set, then every
    // field except title and description is blanked.
    this.audio.removeDialog(3);
    this.audio.dismissProgressDialog();
    this.audio.updateLastActivityTime();
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.savePlaylistPosition();
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
