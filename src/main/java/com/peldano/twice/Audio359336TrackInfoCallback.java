/*
 * Copies a track's tags into the Audio359336 screen's track info fields when they arrive, or
 * blanks the tags when none came, and then opens dialog 2. Dialog 3 and any progress dialog are
 * closed first.
 */
package com.peldano.twice;

final class Audio359336TrackInfoCallback implements InfoCallback {
  final Audio359336 audio;
  
  final AudioItem item;
  
  Audio359336TrackInfoCallback(Audio359336 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this.audio.removeDialog(3);
    this.audio.dismissProgressDialog();
    // The title always comes from the playlist item, even when the tags hold one.
    this.audio.trackInfoTitle = this.item.title;
    // Both branches end by saving the playlist position, setting showingTrackInfo and updating the
    // activity time; a null trackInfo only blanks artist, album and year.
    if (trackInfo != null) {
      this.audio.trackInfoArtist = trackInfo.artist;
      this.audio.trackInfoAlbum = trackInfo.album;
      this.audio.trackInfoYear = trackInfo.year;
      // The shoutcast field is blanked and the description is taken from the item whether or not
      // tags came.
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      this.audio.savePlaylistPosition();
      this.audio.showingTrackInfo = true;
      this.audio.updateLastActivityTime();
    } else {
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoYear = "";
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      this.audio.savePlaylistPosition();
      this.audio.showingTrackInfo = true;
      this.audio.updateLastActivityTime();
    } 
    // Dialog 2 opens only once every field and showingTrackInfo are set.
    this.audio.showDialog(2);
  }
}
