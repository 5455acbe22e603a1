/*
 * Reads tags from an audio asset on an AsyncTask background thread and hands the resulting
 * TrackInfo to a listener on the main thread. doInBackground passes its arguments to
 * extractMetadata, which opens the first descriptor with MediaMetadataRetriever and builds a
 * TrackInfo, or returns TrackInfo.empty() when the descriptor is null or reading throws.
 * onPostExecute passes the result on only while the task is not cancelled and a listener is set,
 * and onCancelled clears the listener.
 */
package com.dalteria.songs;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.FileDescriptor;
import java.io.IOException;

/**
 * A task which extracts metadata in the background from an audio file.
 */
public final class AssetInfoTask extends AsyncTask<AssetFileDescriptor, Void, TrackInfo> implements TrackInfoTask {
	/**
	 * The listener to notify when the extraction has finished.
	 */
	private TrackInfoCallback3 listener;

	/**
	 * Constructs a new instance of this task.
	 *
	 * @param listener the listener to notify when the extraction has finished
	 */
	public AssetInfoTask(TrackInfoCallback3 listener) {
		this.listener = listener;
	}

	@Override
	protected final TrackInfo doInBackground(AssetFileDescriptor... params) {
		return extractMetadata(params);
	}

	@Override
	protected final void onPostExecute(TrackInfo trackInfo) {
		// A null listener, whether passed to the constructor or cleared by onCancelled, means the
		// result is dropped.
		if (!isCancelled() && listener != null) {
			listener.onTrackInfo(trackInfo);
		}
	}

	@Override
	protected final void onCancelled() {
		listener = null;
	}

	private static TrackInfo extractMetadata(AssetFileDescriptor... params) {
		MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
		// Only params[0] is read and any further descriptors are ignored; a call with no arguments
		// throws ArrayIndexOutOfBoundsException here.
		if (params[0] != null) {
			try {
				AssetFileDescriptor assetFileDescriptor = params[0];
				FileDescriptor fileDescriptor = assetFileDescriptor.getFileDescriptor();
				long startOffset = assetFileDescriptor.getStartOffset();
				long length = assetFileDescriptor.getLength();
				// Passing the start offset and length limits reading to this asset's byte range
				// inside the underlying file.
				metadataRetriever.setDataSource(fileDescriptor, startOffset, length);
				// The artist falls back to the album artist tag when the artist tag is null.
				return new TrackMetadataBuilder()
						.setTitle(metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
						.setArtist(metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)
								!= null
								? metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)
								: metadataRetriever.extractMetadata(MediaMetadataRetriever
								.METADATA_KEY_ALBUMARTIST))
						.setAlbum(metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
						.setYear(metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
						.setDuration(metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
						.setGenre(metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
						.build();
			} catch (IllegalArgumentException ex) {
				ex.printStackTrace();
			} catch (RuntimeException ex) {
				ex.printStackTrace();
			} finally {
				try {
					// Runs on success and on failure, after the return value has been built, so
					// the retriever is released before the TrackInfo leaves the method.
					metadataRetriever.release();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		// Reached when params[0] is null or when one of the caught exceptions was thrown.
		return TrackInfo.empty();
	}
}
