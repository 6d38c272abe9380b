/*
 * Hosts four tab buttons and the fragments opened from them, all shown in one container. Tab
 * fragments replace the container and clear the back stack, while pushed screens such as matches,
 * documents and errors go on the back stack. onResult keeps activeButton and the sbosc flag in
 * step, and both are saved across recreation. Lifecycle callbacks track the resumed and focus
 * state so that deferred tasks run after onPostResume, schedule handler message 1 while resumed,
 * and clear the view tracker on pauses not caused by this activity starting another. Sharing
 * checks the SocialClient token before showing a feed dialog.
 */
package net.pridano.android;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.google.common.base.Preconditions;

import unnamed.ActivityFacebookListener;
import unnamed.BackPressListener;
import unnamed.DocumentFragment;
import unnamed.DocumentHost;
import unnamed.FragmentUtils;
import unnamed.MoreFragment;
import unnamed.MyPluksFragment;
import unnamed.PlukActivityHost;
import unnamed.PlukFragment;
import unnamed.PlukHost;
import unnamed.PushHandler;
import unnamed.ResponseFragment;
import unnamed.ShareCallbackListener;
import unnamed.ShareDialogFragment;
import unnamed.SharingInfo;
import unnamed.SocialClient;
import unnamed.ViewTracker;
import unnamed.WebUtils;
import unnamed.WindowFocusEvent;

@SuppressLint("HandlerLeak")
public final class MainActivity extends FragmentActivity implements View.OnClickListener,
        DocumentHost, PlukHost, PlukActivityHost, ShareCallbackListener {

	private static final String TAG = PlukApplication.qualify("ui");

	private PlukApplication app;

	private Button activeButton;
    /**
     * Set only by onResult and by state restore. While true, tapping the already active tab does
     * not pop the back stack.
     */
    private boolean sboscVisible;

	/**
	 * True from onPostResume until onPause, and read by runOnResume to decide whether to run a
	 * task now or defer it.
	 */
	private boolean resumed = false;
	private boolean windowFocused = false;
	/**
	 * Holds at most one deferred task; a newer one replaces it.
	 */
	private Runnable pendingOnResume = null;
	/**
	 * Set just before this activity starts another, so that the next onPause keeps the view
	 * tracker's state.
	 */
	private boolean startingActivity = false;

	/**
	 * Only message 1 is scheduled here, by scheduleRefresh. It is removed in onPause, and onStop
	 * removes everything queued.
	 */
	private final Handler handler = new PushHandler(this);

    // --------------------------------------------------------------------------------

    public static PlukApplication appOf(MainActivity activity) {
        return activity.app;
    }

    /**
     * Reaches the private postFeedItem directly, so it skips the token check that showShare
     * performs.
     */
    public static void postToFeed(MainActivity activity, SharingInfo sharingInfo, int requestCode) {
        activity.postFeedItem(sharingInfo, requestCode);
    }

    // --------------------------------------------------------------------------------

    public static String getTag() {
        return TAG;
    }

	@Override
	protected void onCreate(Bundle savedState) {
		super.onCreate(savedState);

		// When launched from the home screen while a task for the app already
		// exists, drop this instance and return to the existing task.
		Intent intent = getIntent();
		// The early return skips all setup, including assigning app, for this finishing instance.
		if (Intent.ACTION_MAIN.equals(intent.getAction()) && !isTaskRoot()) {
			Log.d(TAG, "Returning to existing task on ACTION_MAIN");
			finish();
			return;
		}

        app = (PlukApplication) getApplication();

        setContentView(R.layout.main);

		findViewById(R.id.pluk_action).setOnClickListener(this);
		findViewById(R.id.mypluks_action).setOnClickListener(this);
		findViewById(R.id.search_action).setOnClickListener(this);
		findViewById(R.id.more_action).setOnClickListener(this);

        // On restore the saved button is selected again by id, where 0 means none, and
        // setPendingUri is not called. So launch intent data is queued only on a first creation,
        // and onNewIntent queues data from later intents.
        if (savedState != null) {
		    int activeButtonId = savedState.getInt("active", 0);
		    if (activeButtonId != 0) {
		        activeButton = (Button) findViewById(activeButtonId);
		        activeButton.setSelected(true);
		    }
            sboscVisible = savedState.getBoolean("sbosc", false);
        } else {
            app.setPendingUri(intent.getData());
        }
	}

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        app.setPendingUri(intent.getData());
    }

    @Override
    protected void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        // 0 stands for no active tab, which matches the check in onCreate.
        savedState.putInt("active", (activeButton != null) ? activeButton.getId() : 0);
        savedState.putBoolean("sbosc", sboscVisible);
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {

		// Registration activity finished; quit unless it succeeded
		case 4097:
			// Any result other than RESULT_OK, including a cancel, also closes this activity.
			if (resultCode != RESULT_OK) {
				finish();
			}
			break;

        // Forward to the Facebook helper
        case 4098:
            // The original request code and result are passed through unchanged.
            app.getFacebookHelper().onActivityResult(requestCode, resultCode, data);
            break;

		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Check registration status
		if (app.getUid() == null) {
			Intent intent = new Intent(this, RegisterActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivityForResult(intent, 4097);
		}

        WebUtils.fixPanning(this);
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		resumed = true;
		// The task runs after resumed is set, so if it calls runOnResume itself, the nested task
		// runs at once instead of being deferred.
		if (pendingOnResume != null) {
			pendingOnResume.run();
			pendingOnResume = null;
		}

		// A pending deep link is handled first. Otherwise show the Pluk tab when no review prompt
		// was shown and no button is active
		if (!app.handleNavigation(this) && !app.promptReview(this) && activeButton == null) {
			selectTab(R.id.pluk_action, null);
		}

		scheduleRefresh();
	}

    public void scheduleRefresh() {
		// Schedule the next handler message in 60-120 seconds
		int delay = (int) (60 + (Math.random() * 60));
		handler.sendEmptyMessageDelayed(1, delay * 1000);
    }

	public void runOnResume(Runnable task) {
		if (resumed) {
			task.run();
		} else {
			if (pendingOnResume != null) {
				// Only one task can wait, so the earlier one is dropped and never runs.
				Log.w(TAG, "Discarding previous onResume hook");
			}
			pendingOnResume = task;
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		windowFocused = hasFocus;
		// Listeners on the state store get the focus change before the view tracker is updated.
		app.getStateStore().post(new WindowFocusEvent(hasFocus));
		ViewTracker tracker = app.getViewTracker();
		// A view update that arrived without focus is applied once focus returns.
		tracker.hasFocus = hasFocus;
		// When current is null, pendingUpdate stays true and is applied on a later focus change.
		if (tracker.pendingUpdate && tracker.current != null) {
			tracker.apply();
			tracker.pendingUpdate = false;
		}
	}

	@Override
	public boolean isWindowFocused() {
		return windowFocused;
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		// Set a flag first so that onPause() skips resetting the view tracker.
		startingActivity = true;
		super.startActivityForResult(intent, requestCode);
	}

	@Override
	public void startActivityFromFragment(Fragment frag, Intent i, int code) {
		// The same flag covers activities started on behalf of fragments.
		startingActivity = true;
		super.startActivityFromFragment(frag, i, code);
	}

	@Override
	protected void onPause() {
        // The flag covers only the next pause; any other pause clears the view tracker.
        if (startingActivity) {
            startingActivity = false;
        } else {
            ViewTracker tracker = app.getViewTracker();
            // Three nulls clear what the tracker records as the current view.
            tracker.update(null, null, null);
        }
		// From here runOnResume defers tasks, and removing message 1 stops the scheduled refresh
		// while paused.
		resumed = false;
		handler.removeMessages(1);
		super.onPause();
	}

	@Override
	protected void onStop() {
		getWindow().setBackgroundDrawable(null);
		// A null token removes every pending callback and message on the handler, not only message
		// 1.
		handler.removeCallbacksAndMessages(null);
		super.onStop();
	}

	// ========================================================================

	@Override
	public void showError() {
		// The no-match search screen goes on the back stack, so back returns to the previous
		// screen.
		Fragment fragment = SearchFragment.forNoMatch();
		showFragment(fragment, true);
	}

	@Override
	public void showPluk(String source, String rid) {
		// A plain match: no pid and no query.
		startMatch(source, rid, null, null);
	}

	@Override
	public void startMatch(String source, String rid, String pid, String query) {
		Fragment fragment = ResponseFragment.newInstance(source, rid, pid, query);
		showFragment(fragment, true);
	}

	@Override
	public void openDocument(int docsResId, String shareScreen) {
		DocumentFragment frag = DocumentFragment
			.newInstance(docsResId, shareScreen);
		showFragment(frag, true);
	}

    @Override
    public void showShare(SharingInfo sharingInfo, int requestCode) {
        // Each check throws IllegalArgumentException when the info, its link or its image is null.
        Preconditions.checkArgument(sharingInfo != null);
        Preconditions.checkArgument(sharingInfo.link != null);
        Preconditions.checkArgument(sharingInfo.image != null);
        SocialClient facebook = app.getFacebookHelper();

        long now = System.currentTimeMillis();
        long expires = facebook.getExpirationTime();
        // A missing token, or one expiring within five minutes, starts a login. For example,
        // expires = now + 4 min gives 240000 < 300000, so login runs. An expiry of 0 or less
        // counts as never expiring.
        if (facebook.getToken() == null || (0 < expires && expires < now + 5 * 60 * 1000)) {
            Log.d(TAG, "No valid facebook token, starting login");
            // The listener is given this activity, the sharing info and the request code.
            facebook.login(this, PlukApplication.EMPTY_STRINGS,
                    new ActivityFacebookListener(this, this, sharingInfo, requestCode));
        } else {
            postFeedItem(sharingInfo, requestCode);
        }
    }

    private void postFeedItem(SharingInfo sharingInfo, int requestCode) {
        ShareDialogFragment
                .newInstance(app, sharingInfo, requestCode)
                .show(getSupportFragmentManager(), "fb-feed");
    }

	// ========================================================================

	@Override
	public void onBackPressed() {
		boolean taken = false;
		// Every listener is notified, even after one has taken the event
		for (BackPressListener child : FragmentUtils.findAll(getSupportFragmentManager(), BackPressListener.class)) {
			// The call comes before || so that it always runs; written as taken ||
			// child.onBackPressed(), later listeners would be skipped once one took the event.
			taken = child.onBackPressed() || taken;
		}
		if (!taken) {
			super.onBackPressed();
		}
	}

	// ========================================================================

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.pluk_action:
		case R.id.mypluks_action:
		case R.id.search_action:
		case R.id.more_action:
            // The selection itself is not changed here; activeButton changes only through onResult
            // or state restore.
            if (activeButton != v) {
                selectTab(v.getId(), null);
            } else {
                if (!sboscVisible) {
                    // Tapping the active tab again pops one back stack entry, if there is one.
                    if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                        getSupportFragmentManager().popBackStack();
                    }
                }
            }
			break;
		}
	}

	@Override
	public void onResult(Integer buttonId, boolean sboscVisible) {
        // A null buttonId leaves the selection as it is, but the sbosc flag is always updated.
        if (buttonId != null) {
            Button button = (Button) findViewById(buttonId);
            if (activeButton != button) {
                if (activeButton != null) {
                    activeButton.setSelected(false);
                }
                activeButton = button;
                activeButton.setSelected(true);
            }
        }
        this.sboscVisible = sboscVisible;
	}

    // ========================================================================

    private void showFragment(Fragment fragment, boolean putOnStack) {
        FragmentManager fm = getSupportFragmentManager();
        // Pending transactions run first, so clearing the back stack and the replace act on the
        // current fragment state.
        fm.executePendingTransactions();

        FragmentTransaction ft = fm.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_NONE);
        // Stacked screens get the open transition and can be popped. Other screens clear the
        // stack, so a tab switch starts from a bare container.
        if (putOnStack) {
            ft.addToBackStack(null);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        } else {
            FragmentUtils.clearBackStack(fm);
        }
        ft.replace(R.id.container, fragment);
        ft.commit();
    }

    public void selectTab(int buttonId, Uri deepLink) {
        Fragment fragment;
        // deepLink may be null and is used only by the Pluk and search tabs. Any other id throws
        // IllegalArgumentException.
        switch (buttonId) {
            case R.id.pluk_action:
                fragment = PlukFragment.newInstanceFromUri(deepLink);
                break;
            case R.id.mypluks_action:
                fragment = MyPluksFragment.newInstance();
                break;
            case R.id.search_action:
                fragment = SearchFragment.fromUri(deepLink);
                break;
            case R.id.more_action:
                fragment = MoreFragment.newInstance();
                break;
            default:
                throw new IllegalArgumentException();
        }
        showFragment(fragment, false);
    }

    public void showPlukFragment(String responseId, Uri deepLink) {
        // deepLink must be non-null. A link with no query passes an empty string.
        String query = deepLink.getQuery();
        if (query == null) {
            query = "";
        }
        Fragment fragment = PlukFragment.newInstance(responseId, query);
        showFragment(fragment, false);
    }

    public void handleReturn(String requestId, Uri deepLink) {
        ResponseFragment fragment = FragmentUtils
                .find(getSupportFragmentManager(), ResponseFragment.class);
        // requestId must be non-null. When the shown match has the same request id, it reloads in
        // place and keeps the back stack.
        if (fragment != null && requestId.equals(fragment.getRequestId())) {
            fragment.reloadWithQuery(deepLink.getQuery());
        } else {
            // Otherwise the Pluk tab is shown first, which clears the stack, and then the match
            // with source "return" is pushed above it, so back leads to the Pluk tab.
            selectTab(R.id.pluk_action, null);
            startMatch("return", requestId, null, deepLink.getQuery());
        }
    }
}
