package com.valtavel.read.assalehine;

/**
 * Fills the owner's track fields when track info arrives, then shows dialog 2.
 */
final class Audio222084$17 implements TrackInfoListener {

	final Audio222084 owner;
	final AudioItem item;

	Audio222084$17(Audio222084 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.stopInfoLoading();
		owner.trackTitle = item.title;
		// A null result still opens the dialog, with artist, album and genre left blank.
		if (trackInfo != null) {
			owner.trackArtist = trackInfo.artist;
			owner.trackAlbum = trackInfo.album;
			owner.trackGenre = trackInfo.genre;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackGenre = "";
		}
		owner.trackComment = "";
		owner.trackDescription = item.description;
		owner.refreshTrackInfo();
		// The ready flag is set after the fields are refreshed and before the dialog is prepared
		// and shown.
		owner.trackInfoReady = true;
		owner.prepareInfoDialog();
		owner.showDialog(2);
	}

}
