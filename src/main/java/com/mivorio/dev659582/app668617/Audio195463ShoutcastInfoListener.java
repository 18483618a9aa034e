/*
 * Passes fetch results for one AudioItem to Audio195463: a ShoutcastInfo is applied to that item,
 * and error messages are stored only for codes -3 and -1.
 */
package com.mivorio.dev659582.app668617;

final class Audio195463ShoutcastInfoListener implements HtmlFetchTask.LoadListener {


	final Audio195463 audio;
	final AudioItem item;

	Audio195463ShoutcastInfoListener(Audio195463 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}


	@Override
	public final void onResult(ShoutcastInfo info)
	{
		audio.applyShoutcastInfo(item, info);
	}

	@Override
	public final void onError(String message, int code)
	{
		switch(code)
		{
		case -3:
		case -1:
			audio.shoutcastMessage = message;
			break;
		}
	}
}
