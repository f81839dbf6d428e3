/*
 * Passes playlist metadata results on to an Audio359336: stream info goes to showTrackInfo
 * together with the item given at construction. Response HTML is stored in lastBadHtml only for
 * codes -1 and -3.
 */
package com.peldano.twice;

final class Audio359336StreamInfoCallback implements MetadataLoadTask.PlaylistCallback {
  final Audio359336 audio;
  final AudioItem item;
  
  Audio359336StreamInfoCallback(Audio359336 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onResponse(String html, int code) {
    switch (code) {
      default:
        return;
      case -3:
      case -1:
        break;
    } 
    this.audio.lastBadHtml = html;
  }
  
  @Override
  public final void onStreamInfo(StreamInfo streamInfo) {
    this.audio.showTrackInfo(this.item, streamInfo);
  }
}
