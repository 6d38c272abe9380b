/*
 * Keeps a cache of downloaded content bundles in the app-private "content" directory, one
 * subdirectory per id holding an m.json record and unzipped content. loadBundles reads the bundle
 * map from disk once, and after that the map is updated in memory. Map access happens under the
 * manager's lock, while downloads, unzipping and deletions run outside it. fetchBundle drives the
 * main path: an optional tracking request, a conditional ZIP download through downloadToFile,
 * unzipping into a new version directory, meta-data checks and a rewrite of m.json. On an IO
 * failure it removes the bundle directory and its map entry.
 */
package net.pridano.android.svc;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import net.pridano.android.PlukApplication;
import net.pridano.arn.rest.ApplicationException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpMessage;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

import com.google.common.base.Preconditions;

import unnamed.ItemMeta;
import unnamed.SharingInfo;
import unnamed.CacheTimes;
import unnamed.CachedContent;
import unnamed.ContentRecord;
import unnamed.ViewReporter;
import unnamed.WebUtils;
import unnamed.InstanceData;
import unnamed.TrackRequest;
import unnamed.JsonMapper;

public final class ContentManager {
    private static final String logTag = PlukApplication.qualify("cm");

    private static final String[] iconFileNames = { "icon.png", "icon.jpg" };

    public static String[] getIconFileNames() {
        return iconFileNames;
    }

    private final PlukApplication app;
    /**
     * Keyed by bundle id and null until the first loadBundles call; touch it only while holding
     * this object's lock.
     */
    private Map<String, CachedContent> bundles;
    private File contentDir;

    public ContentManager(PlukApplication app) {
        this.app = app;
        this.contentDir = app.getDir("content", Context.MODE_PRIVATE);
    }

    /**
     * Returns null for an unknown id; unlike getBundles, expired bundles are still returned here.
     */
    public final synchronized CachedContent getBundle(String id) {
        if (id == null)
            throw new IllegalArgumentException();

        return loadBundles().get(id);
    }

    /**
     * Lists only unexpired bundles in their natural sort order; finding any expired one queues a
     * DELETE_GARBAGE request to ContentService instead of deleting here.
     */
    public final synchronized List<? extends CachedContent> getBundles() {
        List<CachedContent> result = new ArrayList<CachedContent>();
        boolean garbage = false;

        for (CachedContent bundle : loadBundles().values()) {
            if (!bundle.isExpired())
                result.add(bundle);
            else
                garbage = true;
        }

        if (garbage)
            ContentService.startDeleteGarbage(app);

        Collections.sort(result);
        return result;
    }

    private synchronized Map<String, CachedContent> loadBundles() {
        // Loaded only once
        if (bundles == null) {
            Log.i(logTag, "Loading local response bundles");
            bundles = new TreeMap<String, CachedContent>();

            // Plain files are ignored; a directory whose m.json cannot be read is treated as a
            // broken bundle and deleted from disk.
            for (File dir : contentDir.listFiles()) {
                if (dir.isDirectory()) {
                    try {
                        ContentRecord record = app.getObjectMapper().read(
                                new File(dir, "m.json"), ContentRecord.class);
                        CachedContent bundle = new CachedContent(record, dir);
                        bundles.put(bundle.getId(), bundle);
                    } catch (IOException e) {
                        Log.i(logTag, "Cleaning up incomplete/invalid bundle '" + dir.getName() + "'");
                        deleteRecursively(dir);
                    }
                }
            }
        }

        return bundles;
    }

    /**
     * Requires trackingValue to be present exactly when trackingType is positive, and forbids
     * passing both a pluk and a trackingValue. Type 1 with a query string passes, and so does type
     * 0 with null; type 0 with a string fails. The reporter gets 0 when a request starts, 1 to 100
     * during the download and 101 when the bundle is ready. On failure it gets -2 for a
     * ContentDownloadException and -1 for any other IO failure.
     */
    public final void fetchBundle(String id, InstanceData pluk, int trackingType, String trackingValue, ViewReporter reporter) {
        Preconditions.checkArgument((trackingType <= 0) == (trackingValue == null));
        Preconditions.checkArgument(pluk == null || trackingValue == null);

        final File bundleDir = new File(contentDir, id);
        CachedContent bundle;
        final boolean isLocal;
        final int bundleCount;

        synchronized (this) {
            bundle = loadBundles().get(id);
            if (bundle == null) {
                // An unknown id gets a placeholder entry at once, so the bundle is already in the
                // map while its download runs outside the lock.
                bundles.put(id, bundle = new CachedContent(bundleDir));
                isLocal = false;
            } else if (CachedContent.isPendingCleanup(bundle)) {
                // Bundles flagged for cleanup are left alone and nothing is reported.
                return;
            } else {
                isLocal = true;
            }
            // Counted under the lock, including any new placeholder, and later passed to
            // recordPluk.
            bundleCount = bundles.size();
        }

        bundle.getRootDir().mkdirs();

        ContentRecord record = CachedContent.getRecord(bundle);

        try {
            // Tracking runs only for bundles not yet on disk, and its reply becomes the pluk
            // stored with the record. A trackingType other than 1 or 2 throws
            // IllegalArgumentException, which the IOException handler below does not catch.
            if (!isLocal && trackingType > 0) {
                Log.d(logTag, "Tracking pluk of '" + id + "'");
                TrackRequest req = new TrackRequest();
                req.client = app.getAppAgent();
                req.uid = app.getUid();
                req.location = app.getLocationTracker().toLocationInfo();
                req.id = id;

                switch (trackingType) {
                case 1: req.query = trackingValue; break;
                case 2: req.link  = trackingValue; break;
                default: throw new IllegalArgumentException();
                }

                try {
                    pluk = app.getTrackChannel().execute(req);
                } catch (ApplicationException e) {
                    // Converted to IOException so the outer handler deletes the new bundle and
                    // reports -1.
                    throw new IOException("Tracking failed: " + e.getError());
                } catch (InterruptedException e) {
                    throw new IOException("Request cancelled", e);
                }
            }

            final byte[] buffer = new byte[4096];
            final JsonMapper om = app.getObjectMapper();

            Log.d(logTag, "Ensuring content bundle '" + id + "' is current");

            final File zipFile = new File(bundleDir, "c.zip");
            if (record.cache == null)
                record.cache = new CacheTimes();

            int result;

            try {
                PlukApplication.prepareDownload();
                // result is 1 for fresh content, 0 when the server answered not modified, and -1
                // when the cached times are still current.
                result = downloadToFile(app.getZipPath(id), zipFile, record.cache, buffer, reporter);
            } catch (IOException e) {
                // A failed download of a new bundle aborts it, but a bundle already on disk keeps
                // its cached content and carries on as if unchanged.
                if (!isLocal)
                    throw e;
                Log.e(logTag, "Download of '" + id + "' failed, using cache: " + e.getClass().getName() + " " + e.getMessage());
                result = -1;
            }

            if (result > 0) {
                // Downloaded new content

                deleteRecursively(bundle.getContentDir());

                // The previous content directory is deleted before rotateVersion yields the
                // directory for the new version.
                File versionDir = bundle.rotateVersion();
                versionDir.mkdirs();

                // If this throws, the meta-data is not updated
                unzip(zipFile, versionDir, buffer);

                if (!zipFile.delete())
                    Log.w(logTag, "Failed to delete '" + zipFile + "'");

                ItemMeta meta =
                        om.read(new File(versionDir, "meta-inf.json"), ItemMeta.class);

                record.meta = meta;

                // The id inside meta-inf.json must match the requested id; a mismatch goes to the
                // handler, which deletes the whole bundle.
                if (!id.equals(record.meta.id))
                    throw new IOException(
                            "Invalid content bundle id '" + record.meta.id + "'");

                if (meta.screenTitle == null)
                    meta.screenTitle = record.meta.title;

                SharingInfo info = meta.sharing;
                // Sharing info is dropped unless both title and body are set; a missing image
                // falls back to the CDN key for the id.
                if (info == null || info.title == null || info.body == null) {
                    info = meta.sharing = null;
                } else if (info.image == null) {
                    info.image = PlukApplication.toCdnKey(id);
                }
            }

            // m.json is rewritten when a response refreshed the cache times (result 0 or 1) or a
            // pluk was added; with result -1 and no pluk the record stays as it was.
            if (result >= 0 || pluk != null) {
                if (pluk != null) {
                    if (record.pluks == null)
                        record.pluks = new ArrayList<String>();
                    record.pluks.add(pluk.instance);
                    record.data = pluk.data;
                }

                writeMetadata(bundle);
            }

            CachedContent.clearPendingCleanup(bundle);
            Log.d(logTag, "Content bundle '" + id + "' ready");

            // Only pluks supplied by the caller are recorded; a pluk returned by tracking always
            // comes with a non-null trackingValue and is skipped.
            if (pluk != null && trackingValue == null)
                app.recordPluk(bundleCount);

            if (reporter != null)
                reporter.report(101, -1, -1);
        } catch (IOException e) {
            Log.e(logTag, "Download/update of '" + id + "' failed: " + e.getClass().getName() + " " + e.getMessage());
            // Removes every file of the bundle, so a half-written download is not picked up by a
            // later loadBundles.
            deleteRecursively(bundleDir);

            synchronized (this) {
                bundles.remove(id);
            }

            if (reporter != null)
                reporter.report(e instanceof ContentDownloadException
                        ? -2
                        : -1, -1, -1);
        }
    }

    /**
     * Write failures are logged and not rethrown, so the in-memory record can hold data that
     * m.json lacks.
     */
    public final void storeResponseData(String id, String data) {
        CachedContent bundle = getBundle(id);
        if (bundle == null)
            throw new IllegalArgumentException("Bundle '" + id + "' does not exist");

        try {
            CachedContent.getRecord(bundle).storage = data;
            writeMetadata(bundle);
        } catch (IOException e) {
            Log.e(logTag, "Failed to store response data for content bundle '" + id + "'", e);
        }
    }

    public final void deleteBundle(String id) {
        CachedContent bundle;

        synchronized (this) {
            // getBundle takes the same lock again, which Java monitors allow; a null id throws
            // there.
            bundle = getBundle(id);
            if (bundle == null)
                throw new IllegalArgumentException("Bundle '" + id + "' does not exist");

            bundles.remove(id);
        }

        Log.i(logTag, "Deleting content bundle '" + id + "'");
        deleteRecursively(bundle.getRootDir());
    }

    /**
     * Expired entries leave the map under the lock and their files are deleted afterwards, so
     * callers of getBundle never receive a bundle whose files are being removed.
     */
    public final void deleteGarbage() {
        List<CachedContent> expired = new ArrayList<CachedContent>();

        synchronized (this) {
            for (Iterator<CachedContent> i = loadBundles().values().iterator(); i.hasNext();) {
                CachedContent content = i.next();
                if (content.isExpired()) {
                    expired.add(content);
                    i.remove();
                }
            }
        }

        for (CachedContent content : expired) {
            Log.i(logTag, "Deleting garbage content bundle '" + content.getId() + "'");
            deleteRecursively(content.getRootDir());
        }
    }

    private void writeMetadata(CachedContent bundle) throws FileNotFoundException {
        app.getObjectMapper()
           .write(new File(bundle.getRootDir(), "m.json"),
               CachedContent.getRecord(bundle));
    }

    /**
     * Skips the network when a modification time is known and fetched plus maxAge lies in the
     * future. With fetched 1,000,000 and maxAge 3,600,000, no request is made until the clock
     * passes 4,600,000. Returns 1 after a full body was written, 0 after a 304, and -1 when
     * skipped.
     */
    private int downloadToFile(String url, File target, CacheTimes status, byte[] buffer, ViewReporter reporter) throws IOException {
        PlukApplication.prepareRequest();

        boolean isFinal = false;

        if (!(status.mtime >= 0 &&
                status.fetched + status.maxAge > System.currentTimeMillis())) {
            if (reporter != null)
                reporter.report(0, -1, -1);

            HttpGet request = new HttpGet(url);
            // A conditional request is only possible once a modification time is known.
            if (status.mtime >= 0)
                request.addHeader("If-Modified-Since",
                        WebUtils.formatHttpDate(status.mtime));

            HttpResponse response = app.getHttpClient().execute(app.getCdnHost(), request);
            int result = response.getStatusLine().getStatusCode();

            HttpEntity entity = response.getEntity();

            try {
                // A 304 is accepted only when mtime is positive; any other status, including a 304
                // with mtime 0, throws ContentDownloadException.
                if (result == HttpStatus.SC_NOT_MODIFIED && status.mtime > 0) {
                    updateCacheHeaders(status, response, false);
                } else if (result == HttpStatus.SC_OK) {
                    long total = entity.getContentLength();
                    OutputStream output = new FileOutputStream(target);
                    try {
                        InputStream input = entity.getContent();
                        try {
                            long currentSize, chunkSize;
                            int currentPercent, chunkPercent;
                            currentSize = currentPercent = chunkPercent = 0;

                            while ((chunkSize = input.read(buffer)) >= 0) {
                                output.write(buffer, 0, (int) chunkSize);
                                currentSize += chunkSize;

                                if (total >= 0) {
                                    // Integer percent, capped at 100 and reported only when it
                                    // grows. With a total of 2,000,000 bytes the first 4096-byte
                                    // chunk gives 0 and is not reported, while 20,000 bytes gives
                                    // 1. Sizes go out in KB, with a total of at least 1.
                                    chunkPercent = Math.min(100, (int) (100 * currentSize / total));
                                    if (chunkPercent > currentPercent) {
                                        currentPercent = chunkPercent;
                                        if (reporter != null)
                                            reporter.report(currentPercent,
                                                    (int) (currentSize / 1024),
                                                    Math.max((int) (total / 1024), 1));
                                    }
                                }
                            }

                            // A negative total means an unknown length, which skips both progress
                            // reports and this size check.
                            if (total >= 0 && currentSize != total)
                                throw new ContentDownloadException("Downloaded content size differs by " + (currentSize - total) + " bytes");

                            isFinal = true;
                            updateCacheHeaders(status, response, true);
                        } finally {
                            input.close();
                        }
                    } finally {
                        output.close();
                    }
                } else {
                    throw new ContentDownloadException("HTTP response " + result);
                }
            } finally {
                // Consuming the entity releases the connection on every path, including thrown
                // errors.
                if (entity != null)
                    entity.consumeContent();
            }
        } else {
            // Assume cached bundle is still valid
            return -1;
        }

        return isFinal ? 1 : 0;
    }

    private static void unzip(File source, File target, byte[] buffer) throws IOException {
        target.mkdir();

        try {
            ZipFile bundle = new ZipFile(source);

            try {
                // The trailing separator makes the prefix check reject sibling paths that merely
                // start with the same characters as the target name.
                String targetPath = target.getCanonicalPath() + File.separator;
                for (Enumeration<? extends ZipEntry> e = bundle.entries(); e.hasMoreElements();) {
                    ZipEntry entry = e.nextElement();
                    if (!entry.isDirectory()) {
                        File part = new File(target, entry.getName());
                        // Reject entries that would end up outside the target directory
                        if (!part.getCanonicalPath().startsWith(targetPath))
                            throw new ContentDownloadException("Invalid ZIP entry '" + entry.getName() + "'");
                        part.getParentFile().mkdirs();

                        InputStream input = bundle.getInputStream(entry);
                        try {
                            OutputStream output = new FileOutputStream(part);
                            try {
                                int length;
                                while ((length = input.read(buffer)) >= 0)
                                    output.write(buffer, 0, length);
                            } finally {
                                output.close();
                            }
                        } finally {
                            input.close();
                        }
                    }
                }
            } finally {
                bundle.close();
            }
        } catch (ZipException e) {
            Log.e(logTag, "Invalid ZIP file", e);
            throw new ContentDownloadException("Invalid ZIP file");
        }
    }

    /**
     * Deletes children first because a directory must be empty before File.delete succeeds; failed
     * deletions are ignored.
     */
    private void deleteRecursively(File item) {
        if (item.isDirectory())
            for (File child : item.listFiles())
                deleteRecursively(child);

        item.delete();
    }

    /**
     * Last-Modified sets mtime. Without it, a full download uses the current time, while a 304
     * keeps the old mtime unless it is negative. maxAge starts from the previous value, or one
     * hour if none is known. A Cache-Control value beginning with "max-age=" replaces it,
     * converted from seconds. fetched is moved back by the Age header: Age 120 gives now minus
     * 120,000 ms.
     */
    private static void updateCacheHeaders(CacheTimes data, HttpMessage response, boolean isFinal) {
        if (data != null) {
            long now = System.currentTimeMillis();

            long tmp = isFinal ? -1 : data.mtime;
            Header mtime = response.getFirstHeader("Last-Modified");
            if (mtime != null)
                tmp = WebUtils.parseHttpDate(mtime.getValue());
            data.mtime = tmp >= 0 ? tmp : now;

            // In case no max-age is known
            if ((tmp = data.maxAge) < 0)
                tmp = 60L * 60L * 1000L;

            Header[] cacheControl = response.getHeaders("Cache-Control");
            if (cacheControl != null) {
                for (Header header : cacheControl) {
                    String segment = header.getValue();
                    if (segment.startsWith("max-age="))
                        tmp = 1000L * WebUtils.parseLongOr(segment.substring(8), -1);
                }
            }
            data.maxAge = tmp;

            tmp = 0;
            Header age = response.getFirstHeader("Age");
            if (age != null)
                tmp = 1000L * WebUtils.parseLongOr(age.getValue(), 0);
            data.fetched = now - tmp;
        }
    }

    /**
     * Thrown for an unexpected HTTP status, a size mismatch or an invalid ZIP, and reported as -2
     * instead of -1.
     */
    public static final class ContentDownloadException extends IOException {
        public ContentDownloadException(String message) {
            super(message);
        }
    }
}
