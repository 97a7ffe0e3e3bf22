/*
 * Declares the single call that posts a StoreTimelineUpdateRequestV1 for one store; Retrofit
 * builds the implementation, and nothing is sent until the returned Call is executed or enqueued.
 */
package se.tortevio.ts.api.internal.timeline.v1.retrofit;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Path;
import se.tortevio.ts.api.internal.timeline.v1.model.StoreTimelineUpdateRequestV1;

/**
 * Internal timeline API of the cloud; Retrofit implements it.
 */
public interface InternalTimelineRetrofitV1 {

    /**
     * storeUuid fills the path segment; with Void as the result type, no response body is read
     * into an object.
     */
    @POST("api/internal/timeline/v1/stores/{storeUuid}/timeline")
    Call<Void> updateStoreTimeline(@Path("storeUuid") String storeUuid, @Body StoreTimelineUpdateRequestV1 request);
}
