package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.ws.rs.Path;

import net.pridano.arn.rest.ApplicationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.codehaus.jackson.JsonProcessingException;

/**
 * One API of the server: each request is POSTed as JSON to the api host at the API's @Path and
 * answered with R, or with an ErrorResponse that is thrown as ApplicationException. A request runs
 * under InterruptibleThread.push/pop, so interrupting its thread aborts it.
 */
public final class ApiChannel<Q, R> {
    private final ApiContext context;
    private final String path;
    private final Class<R> type;

    private ApiChannel(ApiContext context, String path, Class<R> type) {
        this.context = context;
        this.path = path;
        this.type = type;
    }

    public static <Q, R> ApiChannel<Q, R> create(ApiContext context, Class<?> api, Class<R> type) {
        return new ApiChannel<Q, R>(context, "/" + api.getAnnotation(Path.class).value(), type);
    }

    public R execute(Q request) throws IOException, ApplicationException, InterruptedException {
        StringEntity body = new StringEntity(context.getObjectMapper().toJson(request), "UTF-8");
        body.setContentType("application/json; charset=UTF-8");
        return post(context, path, body, type);
    }

    /** Like execute, but answers null when the server can't be reached or answers an error. */
    public R send(Q request) throws InterruptedException {
        try {
            return execute(request);
        } catch (IOException e) {
            return null;
        } catch (ApplicationException e) {
            return null;
        }
    }

    /** POSTs body to path on the api host and reads the answer as type. */
    static <T> T post(ApiContext context, String path, HttpEntity body, Class<T> type)
            throws IOException, ApplicationException, InterruptedException {
        final HttpPost post = new HttpPost(context.getApiHost().toURI() + path);
        post.setEntity(body);
        InterruptibleThread.push(new Runnable() {
            @Override
            public void run() {
                post.abort();
            }
        });
        try {
            HttpResponse response = context.getHttpClient().execute(post);
            HttpEntity entity = response.getEntity();
            int status = response.getStatusLine().getStatusCode();
            InputStream in = entity != null ? entity.getContent() : null;
            try {
                if (status == HttpStatus.SC_OK && in != null) {
                    return context.getObjectMapper().readValue(in, type);
                }
                ErrorResponse error = null;
                if (in != null) {
                    try {
                        error = context.getObjectMapper().readValue(in, ErrorResponse.class);
                    } catch (JsonProcessingException e) {
                        // not an error answer of the API
                    }
                }
                if (error != null && error.error != null) {
                    throw new ApplicationException(error);
                }
                throw new IOException("HTTP response " + status);
            } finally {
                if (in != null) {
                    in.close();
                }
            }
        } catch (IOException e) {
            if (Thread.interrupted()) {
                throw new InterruptedException("Request cancelled");
            }
            throw e;
        } finally {
            InterruptibleThread.pop();
        }
    }
}
