package com.peldano.twice;

final class Audio359336$16 implements MetadataLoadTask.PlaylistCallback {
  final Audio359336 this$0;
  final AudioItem val$item;
  
  Audio359336$16(Audio359336 audio, AudioItem item) {
    this.this$0 = audio;
    this.val$item = item;
  }
  
  @Override
  public final void onResponse(String html, int code) {
    // Only codes -3 and -1 record the page; every other error code returns without touching
    // lastBadHtml.
    switch (code) {
      default:
        return;
      case -3:
      case -1:
        break;
    } 
    this.this$0.lastBadHtml = html;
  }
  
  @Override
  public final void onStreamInfo(StreamInfo streamInfo) {
    this.this$0.showTrackInfo(this.val$item, streamInfo);
  }
}
