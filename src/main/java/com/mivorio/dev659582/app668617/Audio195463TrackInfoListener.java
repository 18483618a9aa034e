/*
 * Fills the Audio195463 info fields for one AudioItem from the TrackInfo it receives, then removes
 * dialog 3 and shows dialog 2.
 */
package com.mivorio.dev659582.app668617;

final class Audio195463TrackInfoListener implements TrackInfoListener {


	final Audio195463 audio;
	final AudioItem item;

	Audio195463TrackInfoListener(Audio195463 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}


	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		audio.removeDialog(3);
		audio.clearTrackInfoTask();
		audio.infoTitle = item.title;
		// Title and URL always come from the item; artist, album and genre come from trackInfo
		// when present and are empty strings when it is null.
		if(trackInfo != null)
		{
			audio.infoArtist = trackInfo.artist;
			audio.infoAlbum = trackInfo.album;
			audio.infoGenre = trackInfo.genre;
		} else
		{
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoGenre = "";
		}
		audio.infoComment = "";
		audio.infoUrl = item.uri;
		audio.resetTrackInfoScroll();
		audio.trackInfoDialogShown = true;
		audio.clearTrackInfoItem();
		audio.showDialog(2);
	}
}
