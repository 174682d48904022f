package com.mivorio.dev805483.app912635;

/**
 * Lookup callback bound to one item; results are passed to the activity for that item.
 */
final class Audio483639$16 implements ItemLookupTask.ItemListener
{
  final Audio483639 this$0;
  final AudioItem val$item;

  Audio483639$16(Audio483639 activity, AudioItem item)
  {
    this$0 = activity;
    val$item = item;
  }

  @Override
  public final void onResult(TrackInfo2 trackInfo)
  {
    this.this$0.handleLookupResult(this.val$item, trackInfo);
  }

  @Override
  public final void onError(String message, int error)
  {
    // Only error codes -3 and -1 keep their message; other codes are dropped.
    if ((error == -3) || (error == -1))
    {
      this.this$0.errorMessage = message;
    }
  }
}
