package com.telbevik.ellymangatsongs;

final class Audio306903StreamInfoCallback implements HtmlTrackInfoTask.StatusPageCallback {
    final Audio306903 audio;
    final AudioItem item;

    Audio306903StreamInfoCallback(Audio306903 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(MetadataResult result) {
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String htmlString, int statusCode) {
        // Only these two statuses keep the failing HTML on the activity. Every other error is
        // dropped without any message.
        switch (statusCode) {
            case HtmlTrackInfoTask.STATUS_FAILED:
            case HtmlTrackInfoTask.STATUS_NOT_STATUS_PAGE:
                audio.lastBadHtml = htmlString;
                /// Fall through.
            default:
                break;
        }
    }
}
