/*
 * Forwards stream info for one item to the activity's showTrackInfo. It also keeps the raw page
 * text on the activity when a response arrives with code -3 or -1, and ignores every other code.
 */
package com.peldano.twice;

final class Audio359306StreamInfoCallback implements MetadataLoadTask.PlaylistCallback {

	Audio359306StreamInfoCallback(Audio359306 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
		}

	final Audio359306 audio;
	final AudioItem item;

	@Override
	public void onStreamInfo(StreamInfo streamInfo) {

		audio.showTrackInfo(this.item, streamInfo);
		}

	@Override
	public void onResponse(String html, int responseCode) {

		// keep the page contents of these responses for later

		if ((responseCode == -3) || (responseCode == -1)) {

			audio.lastBadHtml = html;
			}
		}
	}
