/*
 * Shows the track-info dialog for an item using only the item's own title and description. It
 * blanks the activity's artist, album, year and shoutcast fields, closes dialog 3 and the progress
 * dialog, saves preferences and then opens dialog 2.
 */
package com.peldano.twice;

final class Audio359306ItemInfoRunnable implements Runnable {

	Audio359306ItemInfoRunnable(Audio359306 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
		}

	final Audio359306 audio;
	final AudioItem item;

	@Override
	public void run() {

		audio.removeDialog(3);
		audio.dismissProgressDialog();

		// show dialog with the item's own track info

		audio.updateLastActivityTime();
		audio.trackInfoTitle = this.item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = this.item.description;
		audio.savePreferences();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		}
	}
