/*
 * Shared base for list screens of downloadable entries. It binds a PlukListState's items to a
 * PlukListAdapter. A tap on a fresh entry starts a tracked download, and DownloadProgress events
 * for that download drive a progress dialog until the activity host is asked to show the entry.
 * Subclasses supply items through setItems and provide a screen name. In onPause the list state
 * and the BitmapLoader are stashed in the application, and onResume takes them back, so both
 * outlive a recreation of the fragment.
 */
package unnamed;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import java.util.List;

import net.pridano.android.PlukApplication;
import net.pridano.android.R;
import net.pridano.android.svc.ContentService;
import net.pridano.android.util.BitmapLoader;

public abstract class BaseListFragment extends ListFragment implements BusRegistrant, DialogInterface.OnCancelListener {

    /**
     * Created or taken back in onResume and shut down or stashed in onPause. PlukListAdapter reads
     * it for every row, so rows can only be bound while it is set.
     */
    BitmapLoader bitmapLoader;
    protected PlukApplication app;
    public PlukListState state;
    PlukListAdapter adapter;
    /**
     * Id of the one entry whose download is being followed. While it is non-null, further taps are
     * ignored, and progress events for any other id are dropped.
     */
    private String pendingId;
    private ProgressDialog progressDialog;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = (PlukApplication) getActivity().getApplication();
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final ListView listView = (ListView) view.findViewById(android.R.id.list);
        // The empty header is added before the adapter is set, since older ListView versions
        // accept headers only before an adapter. It shifts list positions by one, which is why
        // items are looked up by the adapter id rather than the position.
        listView.addHeaderView(new View(getActivity()));

        setListAdapter(adapter = new PlukListAdapter(this, getActivity(), state != null ? state.items : null));
    }

    @Override
    public void onResume() {
        super.onResume();

        bitmapLoader = app.unstash(BitmapLoader.class);
        if (bitmapLoader != null) {
            bitmapLoader.attach(this);
        } else {
            bitmapLoader = new BitmapLoader(this, app).createExecutor();
        }

        // A stashed state is taken only when none is held, so items already set through setItems
        // are not overwritten.
        PlukListState restored = app.unstash(PlukListState.class);
        if (restored != null && state == null) {
            state = restored;
            adapter.setItems(state.items);
        }

        // Undone first thing in onPause, so events reach this fragment only while it is resumed.
        app.getStateStore().register(this);
    }

    protected PlukActivityHost getActivityHost() {
        return (PlukActivityHost) getActivity();
    }

    protected abstract String getScreenName();

    protected final void setItems(List<? extends CacheEntry> items) {
        setItems(items, 0, null);
    }

    protected final void setItems(List<? extends CacheEntry> items, int pos, String id) {
        state = new PlukListState(items, pos, id);

        if (adapter != null) {
            adapter.setItems(state.items);
        }
    }

    protected boolean isBusy() {
        return pendingId != null;
    }

    protected CacheEntry getItem(long id) {
        if (state == null) {
            throw new IllegalStateException();
        }
        // The id is the item's index, because PlukListAdapter returns the position as the id. An
        // out-of-range id throws.
        return state.items.get((int) id);
    }

    @Override
    public final void onListItemClick(ListView l, View v, int position, long id) {
        // Taps are ignored while a download is pending. An entry that is not fresh only shows the
        // expired message.
        if (!isBusy()) {
            CacheEntry item = getItem(id);
            if (item.isFresh()) {
                pendingId = item.getId();
                ContentService.startDownloadWithTracking(getActivity(), pendingId, state.position, state.id);
            } else {
                Toast.makeText(getActivity(), R.string.pluk_expired_text, Toast.LENGTH_LONG).show();
            }
        }
    }

    public void onPlukProgress(DownloadProgress ev) {
        if (pendingId != null && pendingId.equals(ev.id)) {
            // A percent of 101 marks a finished download, and a negative percent is an error code
            // passed to showGenericError. Both end the tracking; any other value keeps the dialog
            // up.
            if (ev.percent == 101) {
                dismissProgress();

                getActivityHost().showPluk(getScreenName(), pendingId);
                pendingId = null;
            } else if (ev.percent < 0) {
                dismissProgress();
                PlukApplication.showGenericError(getActivity(), ev.percent);
                pendingId = null;
            } else {
                // The dialog is made once per download and stays indeterminate until a total is
                // known. Cancelling it calls onCancel, which clears pendingId so later events are
                // ignored.
                if (progressDialog == null) {
                    final ProgressDialog dialog = new ProgressDialog(getActivity());
                    dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    dialog.setMessage(getResources().getText(R.string.generic_loading_content));
                    dialog.setMax(1);
                    dialog.setCancelable(true);
                    dialog.setOnCancelListener(this);
                    dialog.setIndeterminate(true);
                    dialog.show();
                    progressDialog = dialog;
                }

                // A negative total keeps the bar indeterminate. For example, total 2048 with value
                // 512 shows a bar one quarter full.
                if (ev.total >= 0) {
                    progressDialog.setIndeterminate(false);
                    progressDialog.setMax(ev.total);
                    progressDialog.setProgress(ev.value);
                }
            }
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        progressDialog.dismiss();
        progressDialog = null;
        pendingId = null;
    }

    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The adapter is dropped with the view; setItems and the delete path in subclasses check
        // it for null.
        adapter = null;

        setListAdapter(null);
    }

    @Override
    public void onPause() {
        app.getStateStore().unregister(this);

        // When leaving for good, the loader is shut down and no state is stashed. Otherwise both
        // are kept for the next onResume.
        final boolean finishing = (isRemoving() || getActivity().isFinishing());

        if (bitmapLoader != null) {
            if (finishing) {
                bitmapLoader.shutdown();
            } else {
                bitmapLoader.detach();
                app.stash(BitmapLoader.class, bitmapLoader);
            }
            bitmapLoader = null;
        }

        if (state != null && !finishing) {
            app.stash(PlukListState.class, state);
        }

        // The followed download is forgotten, so a progress event arriving after a later resume
        // does not open the entry.
        pendingId = null;

        dismissProgress();

        super.onPause();
    }

}
