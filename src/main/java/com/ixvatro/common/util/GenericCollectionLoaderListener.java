package com.ixvatro.common.util;

import java.util.Collection;

/**
 * This listener receives events from the @ref GenericCollectionLoader
 *
 */
public abstract class GenericCollectionLoaderListener {
	/**
	 * This callback is called by @ref GenericCollectionLoader when a loading process of the data provides
	 * was started.
	 */
	public void onCollectionLoadingStarted() {  }
	
	/**
	 * This callback is called by @ref GenericCollectionLoader when a loading process of the data was finished.
	 * @param data The data which was loaded.
	 */
	public void onCollectionLoadingFinished(final Collection<?> data) {  }
	
	/**
	 * This callback is called when a loading process of the data was failed.
	 * @param e If an exception was thrown this parameter contains that exception, otherwise it is null
	 * @param error If any other error occured which does not result in an exception, this paramter is set
	 * and might contain details of the failed loading
	 * @param errorCode If any other error occured which does not result in an exception, this paramter is set
	 * and might contain details of the failed loading
	 */
	public void onCollectionLoadingFailed(final Exception e, final String error, final int errorCode) {  }
}
