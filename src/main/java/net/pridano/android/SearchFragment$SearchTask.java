package net.pridano.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.pridano.android.svc.ContentManager;
import net.pridano.android.util.BackgroundThreadTask;

import unnamed.CachedContent;
import unnamed.ContentItem;
import unnamed.ResultCallback;
import unnamed.SearchRequest;
import unnamed.SearchResponse;
import unnamed.SearchResultItem;

/**
 * Runs a search query and returns, in server order, the locally cached bundle for each hit where
 * one exists.
 */
public final class SearchFragment$SearchTask extends BackgroundThreadTask {

    private final PlukApplication application;
    private final SearchRequest request;
    private final String query;

    /** Gives access to the application the given task runs in. */
    public static PlukApplication applicationOf(SearchFragment$SearchTask task) {
        return task.application;
    }

    public SearchFragment$SearchTask(ResultCallback<? super SearchFragment$SearchTask> alertHost,
            PlukApplication application, String query) {
        super(alertHost);
        // The request is built on the creating thread, so uid and location are captured when the
        // task is created.
        SearchRequest request = new SearchRequest();
        request.client = application.getAppAgent();
        request.uid = application.getUid();
        request.location = application.getAnalytics().getLocation();
        request.query = query;

        this.application = application;
        this.request = request;
        this.query = query;
    }

    @Override
    protected final List<CachedContent> compute() throws Exception {
        SearchResponse response = (SearchResponse) application.getCommentChannel().execute(request);

        List<CachedContent> result;
        // A null or empty result list yields the shared immutable empty list, which callers must
        // not modify.
        if (response.results != null && !response.results.isEmpty()) {
            ContentManager cm = application.getContentManager();
            result = new ArrayList<CachedContent>(response.results.size());

            for (ContentItem content : response.results) {
                // Prefers the cached bundle. Otherwise it wraps the server entry, so the result
                // always has exactly one item per hit.
                CachedContent item = cm.getBundle(content.id);
                if (item != null) {
                    result.add(item);
                } else {
                    result.add(new SearchResultItem(this, content));
                }
            }
        } else {
            result = Collections.emptyList();
        }
        return result;
    }

    public final String getQuery() {
        return query;
    }

}
