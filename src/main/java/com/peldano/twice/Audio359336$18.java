package com.peldano.twice;

final class Audio359336$18 implements Runnable {
  final Audio359336 this$0;
  
  final AudioItem val$item;
  
  Audio359336$18(Audio359336 audio, AudioItem item) {
    this.this$0 = audio;
    this.val$item = item;
  }
  
  @Override
  public final void run() {
    // Unlike the info callback, clearTrackInfo runs before the fields are set, then every field
    // except title and description is blanked.
    this.this$0.removeDialog(3);
    this.this$0.dismissProgressDialog();
    this.this$0.updateLastActivityTime();
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.savePlaylistPosition();
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
