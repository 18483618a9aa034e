package com.mivorio.dev659582.app668617;

final class Audio195463$17 implements TrackInfoListener {


	final Audio195463 audio;
	final AudioItem item;

	Audio195463$17(Audio195463 audio1, AudioItem item1)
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
		audio.stopTrackInfoRequest();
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
		audio.updateTrackInfo();
		audio.trackInfoDialogShown = true;
		audio.updateControls();
		audio.showDialog(2);
	}
}
