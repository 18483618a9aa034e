/*
 * Passes the outcome of an HTML fetch for one AudioItem back to its Audio195450: a result goes to
 * showTrackInfo, and some errors store their text on the activity.
 */
package com.mivorio.dev659582.app668617;

final class Audio195450ShoutcastInfoListener implements HtmlFetchTask.LoadListener
{
    final Audio195450 audio;
    final AudioItem item;

    Audio195450ShoutcastInfoListener(Audio195450 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    /** Called when the html is downloaded. */
    @Override
    public final void onResult(ShoutcastInfo result) {
            Audio195450.showTrackInfo(audio, item, result);
    }

    @Override
    public final void onError(String error, int errorCode)
    {
    	// Only codes -3 and -1 keep the error string in lastBadHtml; any other code is ignored.
    	switch(errorCode)
    	{
    		case -3:
    		case -1:
                        audio.lastBadHtml = error;
                        break;
    		default:
    			break;
    	}
    }
}
