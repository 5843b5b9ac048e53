/*
 * Holds the settings for a DynamoDB-backed store request: an AWS key pair plus four DynamoDB
 * tuning integers, on top of the thread count kept by StoreRequestObject. The tuning values start
 * at 100 for read and write throughput, 12 for the batch put limit and 16 for the batch get limit;
 * the endpoint starts unset.
 * Each of these values can be replaced through a matching with-setter and read back through a
 * getter.
 */
package com.talmelio.dataio.cache

class DynamoDBRequest extends StoreRequestObject {

    private String awsSecretKey
    private String awsAccessKey

    //dynamoDB limits
    private int dynamodb_read_throughput_key=100, dynamodb_write_throughput_key=100
    /**
     * Batch limits default lower than throughput; nothing here checks that any value is positive.
     */
    private int dynamodb_batch_put_limit_key=12, dynamodb_batch_get_limit_key=16
    // When unset the client goes to the SDK's default endpoint.
    private String dynamodb_endpoint_key

    /**
     * The thread count goes straight to the superclass constructor and defaults to 50 when
     * omitted.
     */
    public DynamoDBRequest(String awsSecretKey, String awsAccessKey, int numberOfThreads=50){
        super(numberOfThreads)
        this.awsSecretKey=awsSecretKey
        this.awsAccessKey=awsAccessKey
    }

    /**
     * The with-setters return void rather than this, so they cannot be chained builder-style.
     */
    public void withDDBReadThroughput(int readThroughPut){
        this.dynamodb_read_throughput_key=readThroughPut
    }
    public void withDDBWriteThroughput(int writeThroughPut){
        this.dynamodb_write_throughput_key=writeThroughPut
    }

    public void withDDBBatchPutLimit(int batchPutLimit){
        this.dynamodb_batch_put_limit_key=batchPutLimit
    }
    public void withDDBBatchGetLimit(int batchGetLimit){
        this.dynamodb_batch_get_limit_key=batchGetLimit
    }

    public void withDDBEndpoint(String endpoint){
        this.dynamodb_endpoint_key=endpoint
    }

    public int getDDBReadThroughput(){
        return this.dynamodb_read_throughput_key
    }
    public int getDDBWriteThroughput(){
        return this.dynamodb_write_throughput_key
    }

    public int getDDBBatchPutLimit(){
        return dynamodb_batch_put_limit_key
    }

    public int getDDBBatchGetLimit(){
        return dynamodb_batch_get_limit_key
    }

    public String getDDBEndpoint(){
        return dynamodb_endpoint_key
    }

    public String getAwsAccessKey(){
        return awsAccessKey
    }

    public String getAwsSecretKey(){
        return awsSecretKey
    }


}
