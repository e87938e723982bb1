package app.util;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

/**
 * <p>
 * Singleton holder of the RequestQueue that keeps track of running requests. Accepts requests
 * <br/>and exposes one of its functions, that is, to add a request
 * </p>
 */
public class RequestQueueManager {
    /**
     * Created lazily. getInstance is synchronized, so only one instance is built.
     */
    private static RequestQueueManager instance;
    private static Context appContext;
    private RequestQueue queue;

    /**
     * Request queue manager.
     *
     * @param context context
     */
    private RequestQueueManager(Context context) {
        // Only the first caller's context is kept; contexts passed to later getInstance calls are
        // ignored.
        appContext = context;
        this.queue = getQueue();
    }

    /**
     * Get instance.
     *
     * @param context context
     * @return instance
     */
    public static synchronized RequestQueueManager getInstance(Context context) {
        if (instance == null) {
            instance = new RequestQueueManager(context);
        }
        return instance;
    }

    /**
     * Adds a request with a 60 second timeout and no retries.
     *
     * @param request request
     */
    public void addRequest(Request<?> request) {
        // Replaces any retry policy already set on the request with a 60000 ms timeout and a retry
        // count of 0.
        request.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 60000;
            }

            @Override
            public int getCurrentRetryCount() {
                return 0;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                // No retries: the error goes straight to the request's error listener.
                throw error;
            }
        });
        getQueue().add(request);
    }

    /**
     * Returns the Volley queue, creating it from the application context when needed.
     *
     * @return queue
     */
    public RequestQueue getQueue() {
        if (queue == null) {
            // The queue is built from the application context rather than from the stored context
            // itself.
            queue = Volley.newRequestQueue(appContext.getApplicationContext());
        }
        return queue;
    }
}
