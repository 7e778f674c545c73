package com.valtavel.read.assalehine;

/**
 * Forwards resolver results for the captured item to the owning Audio222084.
 */
final class Audio222084$16 implements AudioItemResolver.Callback {

	final Audio222084 owner;
	final AudioItem item;

	Audio222084$16(Audio222084 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void onResolved(ResolvedAudio result) {
		owner.handleResolvedAudio(this.item, result);
	}

	@Override
	public final void onMessage(String lastError, int code) {
		// Other message codes leave lastErrorMessage unchanged.
		if (code == -3 || code == -1) {
			owner.lastErrorMessage = lastError;
		}
	}

}
