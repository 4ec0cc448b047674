/*
 * Declares a single callback, fireFrame, that takes no arguments and returns nothing.
 */
package com.cyvirix.camerastreamer;

public interface PreviewListener {
	public void fireFrame();
}
