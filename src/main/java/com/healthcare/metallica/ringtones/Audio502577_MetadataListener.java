package com.healthcare.metallica.ringtones;

/**
 * Receives the metadata fetched for an {@link AudioItem}.
 */
final class Audio502577_MetadataListener implements MetadataFetchTask.ResultListener {

    final Audio502577 owner;
    
    final AudioItem data;

    Audio502577_MetadataListener(Audio502577 owner, AudioItem data) {
        this.owner = owner;
        this.data = data;
    }

    @Override
    public final void onResult(ListenerInfo rdata) {
        // Passes on the fetched metadata together with the item it was fetched for.
        this.owner.showTrackInfo(data, rdata);
    }

    @Override
    public final void onFailure(String url, int returnCode) {
        // Only return codes -3 and -1 record the url
        if (returnCode != -3 && returnCode != -1) {
            return;
        }
        // Any other failure code leaves lastBadHtml as it was.
        this.owner.lastBadHtml = url;
    }

}
