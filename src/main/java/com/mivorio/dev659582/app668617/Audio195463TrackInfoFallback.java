/*
 * Runnable that removes dialog 3, clears the pending track info task and item, then shows dialog 2
 * with only the item's title and URI, leaving the other info fields empty.
 */
package com.mivorio.dev659582.app668617;

final class Audio195463TrackInfoFallback implements Runnable {


	final Audio195463 audio;
	final AudioItem item;

	Audio195463TrackInfoFallback(Audio195463 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}


	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.clearTrackInfoTask();
		audio.clearTrackInfoItem();
		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoGenre = "";
		audio.infoComment = "";
		audio.infoUrl = item.uri;
		audio.resetTrackInfoScroll();
		audio.trackInfoDialogShown = true;
		audio.showDialog(2);
	}
}
