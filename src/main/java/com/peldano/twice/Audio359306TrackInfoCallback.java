/*
 * Receives the fetched properties for one item and fills the activity's track-info fields from the
 * item and those properties. It then closes dialog 3 and the progress dialog, saves preferences
 * and opens dialog 2.
 */
package com.peldano.twice;

final class Audio359306TrackInfoCallback implements InfoCallback {

	Audio359306TrackInfoCallback(Audio359306 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
		}

	final Audio359306 audio;
	final AudioItem item;

	@Override
	public void onTrackInfo(TrackInfo props) {

		audio.removeDialog(3);
		audio.dismissProgressDialog();
		audio.trackInfoTitle = this.item.title;
		// A null result still opens the dialog, with artist, album and year left blank rather than
		// null.
		if (props == null) {

			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
			}
		else {

			audio.trackInfoArtist = props.artist;
			audio.trackInfoAlbum = props.album;
			audio.trackInfoYear = props.year;
			}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = this.item.description;
		audio.savePreferences();

		// show dialog

		audio.showingTrackInfo = true;
		audio.updateLastActivityTime();
		audio.showDialog(2);
		}
	}
