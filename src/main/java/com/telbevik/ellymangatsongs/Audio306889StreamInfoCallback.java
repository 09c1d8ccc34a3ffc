package com.telbevik.ellymangatsongs;

final class Audio306889StreamInfoCallback implements HtmlTrackInfoTask.ExpansionCallback {
    final Audio306889 audio;
    final AudioItem item;

    Audio306889StreamInfoCallback(Audio306889 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(MetadataResult result) {
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String htmlString, int statusCode) {
        // Only status codes -3 and -1 keep the failing HTML on the activity. Every other error is
        // dropped without any message.
        switch (statusCode) {
            case -3:
            case -1:
                audio.lastBadHtml = htmlString;
                /// Fall through.
            default:
                break;
        }
    }
}
