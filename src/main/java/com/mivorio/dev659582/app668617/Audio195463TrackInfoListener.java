package com.mivorio.dev659582.app668617;

final class Audio195463TrackInfoListener implements TrackInfoListener {


	final Audio195463 audio;
	final AudioItem item;

	Audio195463TrackInfoListener(Audio195463 audio1, AudioItem item1)
	{
		super();
		audio = audio1;
		item = item1;
	}


	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Dialog 3 is removed and the request stopped before the info dialog 2 is shown, so the
		// two dialogs never show together.
		audio.removeDialog(3);
		audio.clearTrackInfoTask();
		audio.infoTitle = item.title;
		if(trackinfo != null)
		{
			audio.infoArtist = trackinfo.artist;
			audio.infoAlbum = trackinfo.album;
			audio.infoGenre = trackinfo.genre;
		} else
		{
			// Without track info the fields are reset to empty so values from an earlier track do
			// not linger.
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
