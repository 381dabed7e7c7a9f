// Stand-in for the VelroNor ad engine (com.velronor.core): the ad service is not rebuilt.
package com.velronor.core;

import com.velronor.widget.AdView;

/**
 * The ad engine's show listener: VelroNor.showAd reports what happens to a shown ad here, on the
 * main thread.
 */
public interface AdShowListener {

	void onAdShow(AdView view, String adId, String adCtx);

	void onAdClick(AdView view, String adId, String adCtx);

	void onAdAction(AdView view, String adId, String adCtx);

	void onAdClose(AdView view, String adId, String adCtx);

	void onAdShowError(AdView view, String adId, String adCtx, int errCode, String errMsg);
}
