package com.esri.android.map;

/**
 * Notifies the map view about the state of map animations.
 * 
 */
interface MapAnimationListener {

	/**
	 * Called when an animation is running or has ended.
	 * 
	 * @param status
	 *            whether animation is running or ended
	 */
	void onAnimating(boolean status);

	/**
	 * Called when an animation has finished.
	 * 
	 */
	void onAnimationFinished();
}
