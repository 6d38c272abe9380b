package net.pridano.android.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.pridano.android.PlukApplication;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

import unnamed.Attachable;
import unnamed.BitmapCache;
import unnamed.BusRegistrant;
import unnamed.DisplayBitmapRunnable;
import unnamed.InterruptibleThread;
import unnamed.LoadFinishRunnable;
import unnamed.ViewRequest;

/**
 * Loads and presents bitmaps from a URL to ImageViews. Bitmaps are cached and downloaded asynchronously to improve
 * performance. Only one ImageView can be associated with each URL; if multiple views request the same URL, the last
 * view used wins.
 */
public class BitmapLoader extends Attachable<BusRegistrant, BitmapLoader> {
    private static final String logTag = PlukApplication.qualify("bl");
    private static Drawable placeholder = new ColorDrawable(Color.TRANSPARENT);
    
    /**
     * Takes the oldest pending job, since LinkedHashMap keeps insertion order. I/O runs outside
     * the lock so load() is not blocked. Returns when the queue is empty, which happens for
     * runners left over from cancelled jobs.
     */
    public static void processNext(BitmapLoader loader) {
        final ViewRequest job;
        synchronized (loader) {
            Iterator<ViewRequest> itr = loader.pendingJobs.values().iterator();
            if (!itr.hasNext())
                return;
            job = itr.next();
            itr.remove();
        }
        Log.d(logTag, "Loading " + job.key);
        
        Bitmap result = null;
        // Only http: and file: are handled. substring(5) strips "file:", so "file:/sdcard/a.png"
        // becomes "/sdcard/a.png".
        if (job.key.startsWith("http:")) {
            result = loader.download(job.key);
        } else if (job.key.startsWith("file:")) {
            result = BitmapFactory.decodeFile(job.key.substring(5));
        } else {
            Log.w(logTag, "Unknown url scheme " + job.key);
        }
        
        // The bitmap is cached before the URL leaves jobsByUrl. A load() in between therefore
        // either joins this job or hits the cache, never starting a second download.
        if (loader.memoryCache != null && result != null)
            loader.memoryCache.put(job.key, result);
        
        synchronized (loader) {
            loader.jobsByUrl.remove(job.key);
        }
        
        // Failed loads leave the view showing whatever it had.
        if (result != null)
            loader.getExecutor().execute(new DisplayBitmapRunnable(loader, job, result));
    }
    
    public static Map getJobsByView(BitmapLoader loader) {
        return loader.jobsByView;
    }
    
    private final HttpClient httpClient;
    private final BitmapCache<String, Bitmap> memoryCache;
    /**
     * Guarded by this. Each view has at most one request. pendingJobs holds requests not yet
     * started; jobsByUrl holds requests pending or downloading.
     */
    private final Map<ImageView, ViewRequest> jobsByView;
    private final Map<String, ViewRequest> pendingJobs;
    private final Map<String, ViewRequest> jobsByUrl;
    
    private final Runnable queueRunner;
    
    private ExecutorService executor;
    
    public BitmapLoader(BusRegistrant ui, PlukApplication app) {
        this(ui, app.getHttpClient(), app.getBitmapCache());
    }
    
    private BitmapLoader(BusRegistrant ui, HttpClient httpClient, BitmapCache<String, Bitmap> memoryCache) {
        super(ui);
        queueRunner = new LoadFinishRunnable(this);
        jobsByView = new HashMap<ImageView, ViewRequest>();
        pendingJobs = new LinkedHashMap<String, ViewRequest>();
        jobsByUrl = new HashMap<String, ViewRequest>();
        
        this.httpClient = httpClient;
        this.memoryCache = memoryCache;
    }
    
    public final synchronized BitmapLoader createExecutor() {
        // No idle threads are kept, and extra threads end after one second. With an unbounded
        // queue, threads beyond the core count are only added when the queue is full.
        executor = new ThreadPoolExecutor(0, 2, 1, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), InterruptibleThread.threadFactory);
        return this;
    }
    
    /**
     * createExecutor must have been called first. shutdownNow interrupts downloads in progress.
     */
    public final synchronized void shutdown() {
        detachIfAttached();
        executor.shutdownNow();
    }
    
    /**
     * A null url clears the view's request but leaves its current image.
     */
    public final synchronized void load(ImageView output, String url) {
        if (output == null)
            throw new IllegalArgumentException();
        
        if (memoryCache != null) {
            Bitmap result = memoryCache.get(url);
            if (result != null) {
                // The view's earlier request is let go first, so it can't overwrite this image.
                load(output, null);
                setBitmap(output, result, false);
                return;
            }
        }
        
        // Check if we'll be replacing an existing job
        ViewRequest old = jobsByView.get(output);
        boolean cancelled = false;
        if (old != null) {
            if (old.key.equals(url)) {
                // Already loading this url for this view
                return;
            }
            old.view = null;
            // Only jobs not yet started are cancelled. A running download stays in jobsByUrl and
            // still fills the cache, but with no view to display in.
            cancelled = pendingJobs.remove(old.key) != null;
            if (cancelled) {
                jobsByUrl.remove(old.key);
            }
        }
        
        if (url != null) {
            ViewRequest matching = jobsByUrl.get(url);
            if (matching != null) {
                // Last view wins: the running or pending request for this URL is redirected to
                // this view, which now owns it.
                jobsByView.remove(matching.view);
                matching.view = output;
                jobsByView.put(output, matching);
            } else {
                ViewRequest job = new ViewRequest(url);
                job.view = output;
                pendingJobs.put(job.key, job);
                jobsByUrl.put(job.key, job);
                jobsByView.put(output, job);
                // The runner submitted for a cancelled job is still queued and picks up this one
                if (!cancelled)
                    executor.submit(queueRunner);
            }
        } else {
            jobsByView.remove(output);
        }
    }
    
    @Override
    public final synchronized void detach() {
        super.detach();
        
        // Cancel all attached but not-yet-processed requests
        for (ViewRequest job : jobsByView.values()) {
            // Clearing view stops in-flight downloads from displaying. Pending ones are removed
            // outright.
            job.view = null;
            if (pendingJobs.remove(job.key) != null)
                jobsByUrl.remove(job.key);
        }
        jobsByView.clear();
    }
    
    /**
     * Applies an image to an ImageView. This should always be called from the main thread.
     * @param imageView An image view to set to the image
     * @param result The bitmap to render in the image view
     * @param initial True if the load is the first after the blank placeholder (fade in the image)
     */
    public static void setBitmap(ImageView imageView, Bitmap result, boolean initial) {
        // Fades from the transparent placeholder to the bitmap over 200 ms.
        if (initial) {
            TransitionDrawable td = new TransitionDrawable(new Drawable[] {
                placeholder,
                new BitmapDrawable(result)
            });
            imageView.setImageDrawable(td);
            td.startTransition(200);
        } else {
            imageView.setImageBitmap(result);
        }
    }
    
    private Bitmap download(String url) {
        Bitmap result;
        try {
            HttpGet get = new HttpGet(url);
            HttpResponse resp = httpClient.execute(get);
            HttpEntity data = resp.getEntity();
            try {
                int code = resp.getStatusLine().getStatusCode();
                // Any status other than 200 is treated like an I/O failure: it is logged and gives
                // null.
                if (code != HttpStatus.SC_OK) {
                    throw new IOException("HTTP response " + code);
                }
                // decodeStream returns null for data it cannot decode, which counts the same as a
                // failure.
                result = BitmapFactory.decodeStream(data.getContent());
            } finally {
                // The entity is consumed even on error, so the shared HttpClient can reuse the
                // connection.
                if (data != null)   data.consumeContent();
            }
        } catch (IOException ex) {
            Log.e(logTag, "Failed to load " + url + ": " + ex.getMessage());
            result = null;
        }
        return result;
    }
}
