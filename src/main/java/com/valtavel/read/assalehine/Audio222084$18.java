package com.valtavel.read.assalehine;

/**
 * Opens the info dialog with only the item's title and description. All other track fields are
 * blank.
 */
final class Audio222084$18 implements Runnable {

	final Audio222084 owner;
	final AudioItem item;

	Audio222084$18(Audio222084 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.stopInfoLoading();
		owner.prepareInfoDialog();
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackGenre = "";
		owner.trackComment = "";
		owner.trackDescription = item.description;
		owner.refreshTrackInfo();
		owner.trackInfoReady = true;
		owner.showDialog(2);
	}

}
