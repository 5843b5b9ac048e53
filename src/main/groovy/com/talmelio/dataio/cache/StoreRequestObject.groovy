/*
 * Carries the number of threads to use for a store request, defaulting to 50 when the constructor
 * gets no argument.
 */
package com.talmelio.dataio.cache

class StoreRequestObject {
	
	private int numberOfThreads
	
	StoreRequestObject(int numberOfThreads=50){
		this.numberOfThreads = numberOfThreads
	}
	
	int getThreadCount(){
		return this.numberOfThreads
	}
}
