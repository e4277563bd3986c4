/*
 * Generic holder that pairs an ApiResult status with a typed data payload of the caller's
 * choosing.
 */
package com.gallavo.model.car2go;

public class ApiResponse<T> {
    public ApiResult result;
    public T data;

    public ApiResponse(ApiResult result, T data){
        this.result = result;
        this.data = data;
    }
}
