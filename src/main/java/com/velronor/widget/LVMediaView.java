/*
 * Wraps a VideoView, built on the application context and held through the weak reference wr, for
 * playback control. setResource hands the path to the view and reads the video's pixel size.
 * onMeasure then uses that size either to fill the view or to shrink and center the video by
 * moving this wrapper. The MediaPlayer becomes reachable only after preparation, when it is kept
 * weakly and given the stored volume. Playback methods return false or a zero-like value once the
 * view is gone.
 */
package com.velronor.widget;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.os.Build;
import android.widget.VideoView;

import java.lang.ref.WeakReference;

public class LVMediaView extends LVView {
	private String m_resource = null;
	private int mVideoWidth = 0;
	private int mVideoHeight = 0;

	/**
	 * Pixel size from the media metadata; it stays 0 until setResource succeeds, which keeps
	 * onMeasure on the default path.
	 */
	private int videoRealW = 0, videoRealH = 0;

	private float m_fVolume = 1.0f;
	private WeakReference<MediaPlayer> m_wrmp;

	public LVMediaView(Context context) {
		super(context);
		VideoView mediaView = new VideoView(context.getApplicationContext()) {

			@Override
			protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
				int[] pos = LVMediaView.this.getPosition();
				int width = getWidth();
				int height = getHeight();
				// getWidth and getHeight are the current layout size, not the measure specs, so
				// the first measure pass, with width 0, takes the default path.
				if (videoRealW != 0 && width != 0) {
					// Fitting runs only while the width differs from the last fitted width.
					if (width != mVideoWidth || width <= 0) {

						float _ratio = (float) videoRealW / videoRealH;
						float wndRatio = (float) width / height;

						// close enough to the window's aspect ratio: fill it
						if (Math.abs(_ratio - wndRatio) < 0.3f) {
							setMeasuredDimension(width, height);
							return;
						}

						// letterbox and center the video inside the view
						int offsetX = 0;
						int offsetY = 0;
						if (_ratio < wndRatio) {
							mVideoHeight = height;
							mVideoWidth = (int) (mVideoHeight * _ratio);

							offsetX = (width - mVideoWidth) / 2;

						} else {
							mVideoWidth = width;
							mVideoHeight = (int) (width / _ratio);

							offsetY = (height - mVideoHeight) / 2;
						}

						int nx = pos[0] + offsetX;
						int ny = pos[1] + offsetY;
						LVMediaView.this.setPosition(nx, ny);

						setMeasuredDimension(mVideoWidth, mVideoHeight);
						return;
					}
				}

				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}

		};

		genWeakReference(mediaView);

		mediaView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				if (Build.VERSION.SDK_INT >= 16)
					mp.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
				// Volume can only be applied once this weak reference exists; the next line
				// reapplies the last accepted volume, 1.0 by default.
				m_wrmp = new WeakReference<MediaPlayer>(mp);
				setVolume(m_fVolume);
			}
		});

		mediaView.setOnErrorListener(new OnErrorListener() {

			// Returning true marks the error as handled, so the completion listener, and with it
			// the native completion callback, is not called.
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				VideoView mediaView = (VideoView) wr.get();
				if (mediaView == null)
					return true;

				mediaView.stopPlayback();
				return true;
			}
		});
	}

	private native void l_onCompleteCallback(LVMediaView view);

	public int duration() {
		VideoView mediaView = (VideoView) wr.get();
		if (mediaView == null)
			return 0;

		return mediaView.getDuration();

	}

	public int getCurrentTime() {
		VideoView mediaView = (VideoView) wr.get();
		if (mediaView == null)
			return 0;

		return mediaView.getCurrentPosition();
	}

	public String getResource() {
		VideoView mediaView = (VideoView) wr.get();
		if (mediaView == null)
			return "";

		return m_resource;
	}

	public float getVolume() {
		VideoView mediaView = (VideoView) wr.get();
		if (mediaView == null)
			return 0;

		return m_fVolume;
	}

	public boolean mediaPause() {
		VideoView mediaView = (VideoView) wr.get();
		if (mediaView == null)
			return false;

		mediaView.pause();
		return true;
	}

	public boolean mediaResume() {
		VideoView mediaView = (VideoView) wr.get();
		if (mediaView == null)
			return false;

		mediaView.resume();
		return true;
	}

	public boolean mediaStart() {
		VideoView mediaView = (VideoView) wr.get();
		if (mediaView == null)
			return false;
		mediaView.start();
		return true;
	}

	public boolean mediaStop() {
		VideoView mediaView = (VideoView) wr.get();
		if (mediaView == null)
			return false;
		mediaView.stopPlayback();
		return true;
	}

	public boolean seekto(int msec) {
		VideoView mediaView = (VideoView) wr.get();
		if (mediaView == null)
			return false;

		mediaView.seekTo(msec);
		return true;
	}

	public void setOnCompleteCallback() {
		VideoView mediaView = (VideoView) wr.get();
		if (mediaView == null)
			return;

		mediaView.setOnCompletionListener(new OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {

				l_onCompleteCallback(LVMediaView.this);
			}
		});

	}

	/**
	 * The path and m_resource are set before the metadata read, so a failed read returns false
	 * with the video still set.
	 */
	public boolean setResource(String resUrl) {
		VideoView mediaView = (VideoView) wr.get();
		if (mediaView == null)
			return false;
		try {
			m_resource = resUrl;
			mediaView.setVideoPath(m_resource);

			MediaMetadataRetriever retr = new MediaMetadataRetriever();
			try {
			retr.setDataSource(resUrl);
			String h = retr
					.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
			String w = retr
					.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);

			// A missing dimension makes parseInt throw, which the outer catch turns into false.
			videoRealH = Integer.parseInt(h);
			videoRealW = Integer.parseInt(w);
			} finally {
				retr.release();
			}

			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	public boolean setVolume(float vol) {
		VideoView mediaView = (VideoView) wr.get();
		if (mediaView == null)
			return false;

		// Before the player is prepared this returns false without storing vol.
		MediaPlayer mp = m_wrmp == null ? null : m_wrmp.get();
		if (mp == null)
			return false;

		// Only 0 to 1 is accepted; values outside that range leave the volume unchanged.
		if (vol < 0 || vol > 1) {
			return false;
		}

		m_fVolume = vol;
		if (mp != null)
			mp.setVolume(m_fVolume, m_fVolume);

		return true;
	}
}
