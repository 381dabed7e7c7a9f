// Stand-in for the VelroNor ad engine (com.velronor.core): the ad service is not rebuilt.
package com.velronor.core;

/**
 * The ad engine's load listener: VelroNor.loadAd reports its result here, on the main thread.
 */
public interface AdLoadListener {

	/**
	 * adInfo is the ad kind for a plain ad and the ad's JSON description for a native ad. adCtx is
	 * what VelroNor.showAd takes to show this ad.
	 */
	void onAdLoaded(String adId, String adInfo, String adCtx);

	void onAdLoadError(String adId, int errCode, String errMsg);
}
