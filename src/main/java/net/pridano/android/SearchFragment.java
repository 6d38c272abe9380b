/*
 * Runs a text search on the server in a background task and lists the hits, using content the
 * device already holds where it can. The query comes from the input field, or from the q parameter
 * of a launching URI. The screen can also open as a no-match notice with its own heading.
 * startSearch decides whether the text warrants a new request, using searchPending, which every
 * edit sets. onResult fills the list or reports the failure, and a running task is stashed in the
 * application across pause and resume, then reattached.
 */
package net.pridano.android;

import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.otto.Subscribe;

import java.io.IOException;
import java.util.List;

import net.pridano.arn.rest.ApplicationException;

import unnamed.BaseListFragment;
import unnamed.BusRegistrant;
import unnamed.CacheEntry;
import unnamed.CachedContent;
import unnamed.DownloadProgress;
import unnamed.PlukActivityHost;
import unnamed.SearchClickListener;
import unnamed.SearchEditorActionListener;
import unnamed.TaskCallback;
import unnamed.WebUtils;
import java.util.ArrayList;
import java.util.Collections;
import net.pridano.android.svc.ContentManager;
import net.pridano.android.util.BackgroundThreadTask;
import unnamed.ContentItem;
import unnamed.SearchRequest;
import unnamed.SearchResponse;
import unnamed.SearchResultItem;

public final class SearchFragment extends BaseListFragment implements BusRegistrant, TextWatcher,
        TaskCallback<Object> {

    private static final String tag = PlukApplication.qualify("ui");

    private EditText searchInput;
    private View submitButton;

    private ProgressBar progressBar;

    private TextView emptyView;
    private View hintView;

    /**
     * The search this fragment is waiting on; onResult drops results from any other task.
     */
    private SearchTask searchTask;

    /**
     * Set by every edit and by a connection failure, and cleared when a search starts, so an
     * unchanged query is not sent twice.
     */
    private boolean searchPending;

    @Override
    protected final PlukActivityHost getActivityHost() {
        return (PlukActivityHost) getActivity();
    }

    /** Creates a search fragment for the query of an external URI. */
    public static SearchFragment fromUri(Uri uri) {
        SearchFragment search = new SearchFragment();

        Bundle args = new Bundle(1);
        if (uri != null) {
            String query = uri.getQueryParameter("q");
            // An empty q parameter is treated like a missing one, so no search runs on resume.
            if (query != null && query.length() > 0)
                args.putString("query", query);
        }
        search.setArguments(args);

        return search;
    }

    /** Creates a search fragment that tells the user nothing matched. */
    public static SearchFragment forNoMatch() {
        SearchFragment search = new SearchFragment();

        Bundle args = new Bundle(1);
        args.putBoolean("nomatch", true);
        search.setArguments(args);

        return search;
    }

    private boolean isNoMatch() {
        // Needs arguments to be set, which both factory methods do.
        return getArguments().getBoolean("nomatch", false);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.search, container, false);

        // The no-match variant reuses the search layout with a different heading and text.
        if (isNoMatch()) {
            TextView textView = (TextView) view.findViewById(R.id.title);
            textView.setText(R.string.nopluks_heading);

            textView = (TextView) view.findViewById(R.id.text);
            textView.setText(R.string.nopluks_text);
        }

        searchInput = (EditText) view.findViewById(R.id.search);
        searchInput.addTextChangedListener(this);
        searchInput.setOnEditorActionListener(new SearchEditorActionListener(this));

        submitButton = view.findViewById(R.id.submit);
        submitButton.setOnClickListener(new SearchClickListener(this));

        hintView = view.findViewById(R.id.hint);

        emptyView = (TextView) view.findViewById(android.R.id.empty);

        progressBar = (ProgressBar) view.findViewById(R.id.progress);

        return view;
    }

    @Override
    public final void onResume() {
        super.onResume();

        ((PlukActivityHost) getActivity()).onResult(R.id.search_action, isNoMatch());

        if (state != null) {
            hintView.setVisibility(View.GONE);
        }

        // A search stashed by onPause is picked up again, with the progress bar shown and results
        // routed to this fragment.
        searchTask = app.unstash(SearchTask.class);
        if (searchTask != null) {
            progressBar.setVisibility(View.VISIBLE);
            searchTask.attach(this);
        }

        Bundle args = getArguments();
        String query = args.getString("query");
        // The query argument is removed once read, so it runs on the first resume only, and not at
        // all if a stashed search took over.
        if (query != null) {
            args.remove("query");

            if (searchTask == null) {
                searchInput.setText(query);
                startSearch();
            }
        }
        // The view is recorded under a separate screen name for the no-match variant.
        app.getViewTracker().update((isNoMatch() ? "failedpluk" : "search"), null, null);
    }

    @Override
    @Subscribe
    public final void onPlukProgress(DownloadProgress event) {
        super.onPlukProgress(event);
    }

    @Override
    public final void onPause() {
        if (searchTask != null) {
            // Cancels the task if the fragment is being removed or its activity is finishing.
            // Otherwise it detaches and stashes the task so the next onResume reattaches it.
            if (isRemoving() || getActivity().isFinishing()) {
                searchTask.cancel();
            } else {
                searchTask.detach();
                app.stash(SearchTask.class, searchTask);
            }
            searchTask = null;
        }

        super.onPause();
    }

    @Override
    public final void onDestroyView() {
        // View references are dropped with the view and rebuilt in onCreateView.
        searchInput = null;
        submitButton = null;
        emptyView = null;
        hintView = null;

        progressBar = null;

        super.onDestroyView();
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        // Any edit clears the no-results message and marks the text as not yet searched.
        emptyView.setText(null);
        searchPending = true;
    }

    @Override
    public final void afterTextChanged(Editable s) {
    }

    @Override
    protected final boolean isBusy() {
        // A running search counts as busy, on top of the base class's own state.
        return super.isBusy() || searchTask != null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public final void onResult(Object result) {
        SearchTask task = (SearchTask) result;
        // A task cancelled by a newer search may still report back; this check ignores it.
        if (searchTask != task)
            return;

        try {
            // compute's list arrives untyped, hence the unchecked cast.
            List<CacheEntry> items = (List<CacheEntry>) task.getResult();

            setItems(items, 1, task.getQuery());

            if (items.isEmpty()) {
                emptyView.setText(R.string.search_no_results);
            } else if (!searchPending) {
                WebUtils.hideKeyboard(getActivity());
            }
        } catch (ApplicationException e) {
            if ("FORCE_UPGRADE".equals(e.getError())) {
                app.promptUpgrade(getActivity());
            } else {
                Log.e(tag, "Unknown error " + e);
            }
        } catch (IOException e) {
            // Marks the query as unsearched, so submitting the same text again retries it.
            searchPending = true;
            Toast.makeText(getActivity(), R.string.search_error_connection, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            // Any other failure ends the callback with an IllegalStateException.
            throw new IllegalStateException(e);
        }

        progressBar.setVisibility(View.INVISIBLE);
        searchTask = null;
    }

    public final void startSearch() {
        // Checks only the base class's busy state, so a running search does not block a newer one.
        if (super.isBusy())
            return;

        String query = searchInput.getText().toString().trim();

        // A blank or whitespace-only query only empties the field, and that setText counts as an
        // edit.
        if (query.length() == 0) {
            searchInput.setText("");
        } else if (!searchPending || searchTask != null && query.equals(searchTask.getQuery())) {
            // Nothing new to search for
        } else {
            // Example: with "pizza" running, editing to "pasta" and submitting cancels the pizza
            // task and starts a new one. Editing to "pizza " and submitting sends nothing, because
            // the trimmed query equals the running one.
            if (searchTask != null) {
                searchTask.cancel();
            }

            emptyView.setText(null);
            hintView.setVisibility(View.GONE);

            Log.i(tag, "Searching for '" + query + "'");
            searchTask = (SearchTask) new SearchTask(this, app, query).startTask();
            progressBar.setVisibility(View.VISIBLE);
            searchPending = false;
        }
    }

    @Override
    protected final String getScreenName() {
        return "search";
    }

    /**
     * Runs one search off the main thread. Its request, including uid and location, is built when
     * the task is constructed.
     */
    public static final class SearchTask extends BackgroundThreadTask {

        private final PlukApplication application;
        private final SearchRequest request;
        private final String query;

        /** Gives access to the application the given task runs in. */
        public static PlukApplication applicationOf(SearchTask task) {
            return task.application;
        }

        public SearchTask(TaskCallback<? super SearchTask> callback,
                PlukApplication application, String query) {
            super(callback);
            SearchRequest request = new SearchRequest();
            request.client = application.getAppAgent();
            request.uid = application.getUid();
            request.location = application.getLocationTracker().toLocationInfo();
            request.query = query;

            this.application = application;
            this.request = request;
            this.query = query;
        }

        @Override
        public final List<CacheEntry> compute() throws Exception {
            SearchResponse response = application.getSearchChannel().execute(request);

            List<CacheEntry> result;
            if (response.results != null && !response.results.isEmpty()) {
                ContentManager cm = application.getContentManager();
                result = new ArrayList<CacheEntry>(response.results.size());

                // Keeps the server's order. An item the content manager already holds is taken
                // from there; any other is wrapped as a SearchResultItem tied to this task.
                for (ContentItem content : response.results) {
                    CachedContent item = cm.getBundle(content.id);
                    if (item != null) {
                        result.add(item);
                    } else {
                        result.add(new SearchResultItem(this, content));
                    }
                }
            } else {
                // A null or empty result set yields an empty immutable list, which onResult
                // reports as no results.
                result = Collections.emptyList();
            }
            return result;
        }

        public final String getQuery() {
            return query;
        }

    }
}
