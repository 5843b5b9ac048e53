/*
 * Holds an access key and secret key pair, both set at construction; the no-argument constructor
 * sets both to empty strings.
 */
package com.talmelio.dataio.cache

class AWSCredential{
	private String AWS_ACCESS_KEY
	private String AWS_SECRET_KEY
	
	AWSCredential() {
		this.AWS_ACCESS_KEY = ''
		this.AWS_SECRET_KEY = ''
	}
	
	AWSCredential(String accessKey, String secretKey) {
		this.AWS_ACCESS_KEY = accessKey
		this.AWS_SECRET_KEY = secretKey
	}
}
