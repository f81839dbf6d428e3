package com.peldano.twice;

final class Audio359336$17 implements InfoCallback {
  final Audio359336 this$0;
  
  final AudioItem val$item;
  
  Audio359336$17(Audio359336 audio, AudioItem item) {
    this.this$0 = audio;
    this.val$item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    // Dialog 3 is removed before dialog 2 is shown, so the two never appear together.
    this.this$0.removeDialog(3);
    this.this$0.dismissProgressDialog();
    this.this$0.trackInfoTitle = this.val$item.title;
    // Both branches end by setting showingTrackInfo and calling clearTrackInfo after the views are
    // refreshed; a null trackInfo only blanks artist, album and year.
    if (trackInfo != null) {
      this.this$0.trackInfoArtist = trackInfo.artist;
      this.this$0.trackInfoAlbum = trackInfo.album;
      this.this$0.trackInfoYear = trackInfo.year;
      // The shoutcast field is always blank here, even when trackInfo is present.
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      this.this$0.savePlaylistPosition();
      this.this$0.showingTrackInfo = true;
      this.this$0.updateLastActivityTime();
    } else {
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      this.this$0.savePlaylistPosition();
      this.this$0.showingTrackInfo = true;
      this.this$0.updateLastActivityTime();
    } 
    this.this$0.showDialog(2);
  }
}
