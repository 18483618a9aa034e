/*
 * Passes a fetched result to showTrackInfo for the item. On failure it records the message only
 * for bad-HTML or unreachable errors and ignores every other code.
 */
package com.mivorio.dev659582.app668617;

final class TrackDownloadCallback
  implements HtmlFetchTask.LoadListener
{
  final Audio195436 audio;
  final AudioItem item;
  
  TrackDownloadCallback(Audio195436 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onResult(ShoutcastInfo result)
  {
    audio.showTrackInfo(item, result);
  }
  
  @Override
  public final void onError(String message, int code)
  {
    switch (code)
    {
      case HtmlFetchTask.ERROR_BAD_HTML:
      case HtmlFetchTask.ERROR_UNREACHABLE:
        audio.lastBadHtml = message;
        break;
      default:
        break;
    }
  }
}
