/*
 * Routes every data request to one of three back ends, None, Offline or Online, chosen at startup
 * through events on Events.MAIN. start registers the singleton; an OfflineStartedEvent picks a
 * source, the resulting DataSourceSelectionEvent swaps the delegate and marks the object ready,
 * and StartupEvent schedules deletion of old versioned data directories when this version's
 * directory is absent. Before the delegate is ready, requestItem is deferred through an event
 * whose handler polls the ready flag, while the other request methods forward at once to whichever
 * delegate is current, Offline until the first selection.
 */
package fr.talrira.core;

import android.graphics.Bitmap;
import android.location.Location;

import fr.talrira.core.json.builders.WebBuilder;
import fr.talrira.core.json.requests.None;
import fr.talrira.core.json.requests.Offline;
import fr.talrira.core.json.requests.Online;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Listing;
import fr.talrira.core.types.Web;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public enum Version implements Requests {
    CURRENT;

    /**
     * Set once a data source has been chosen; atomic because the selection handler writes it while
     * deferred requests poll it from other handlers.
     */
    private AtomicBoolean mReady = new AtomicBoolean(false);

    /**
     * Names this version's data directory, files/v82/, whose absence counts as a first launch.
     */
    public final int number = 82;
    private Requests mRequests = Offline.DATA;

    public Requests getDelegate() {
        return mRequests;
    }

    /**
     * Registers the singleton for its event handlers; a second call throws instead of registering
     * twice.
     */
    public void start() {
        if (Events.MAIN.isRegistered(this)) {
            throw new IllegalStateException("Already started.");
        }

        Events.MAIN.register(this);
    }

    /**
     * Builds a prebuilt web item that is neither a menu nor available offline. The id argument
     * goes to the builder, while the type argument is stored under the JSON key id.
     */
    public Web.Prebuilt createWeb(String category, String id, String type, String name, String url,
                                  boolean needsAccount) {
        JSONObject json = new JSONObject();

        try {
            json.put("can_display_as_menu", "NO");
            json.put("available_offline", "NO");
            json.put("name", name);
            json.put("type", "web");
            json.put("needs_account", needsAccount);
            json.put("id", type);
            json.put("url", url);
        } catch (JSONException e) {
            // org.json put fails only on non-finite numbers, which none of these values are, so
            // the checked exception is just rethrown unchecked.
            throw new RuntimeException(e);
        }

        return new WebBuilder.Prebuilt(category, id, json, null);
    }

    @Override
    public void cancelAllRequests() {
        mRequests.cancelAllRequests();
    }

    @Override
    public void cancelRequest(int requestId) {
        mRequests.cancelRequest(requestId);
    }

    @Override
    public <T extends Item.Detailed> int requestItem(String source, String rootId,
                                                                           String itemId,
                                                                           ItemEventCreator<T>
                                                                                   evtCreator) {
        // Before a source is chosen the call is handed to the async handler and 0 is returned
        // instead of a request id; the id of the later request never reaches the caller.
        if (mReady.get()) {
            return mRequests.requestItem(source, rootId, itemId, evtCreator);
        } else {
            Events.MAIN.post(new RequestItemWhenReadyEvent<>(source, rootId, itemId, evtCreator));
            return 0;
        }
    }

    @Override
    public int requestFilteredListing(String source, String rootId, String itemId, JSONObject filter,
                                             ItemEventCreator<Listing.Detailed> evtCreator) {
        return mRequests.requestFilteredListing(source, rootId, itemId, filter, evtCreator);
    }

    @Override
    public int requestPage(String source, String rootId, String itemId, int start,
                                       JSONObject filter, Location location, Runnable callback) {
        return mRequests.requestPage(source, rootId, itemId, start, filter, location, callback);
    }

    @Override
    public int requestSearchListing(String source, String rootId, String itemId, String pattern,
                                                ItemEventCreator<Listing.Detailed> evtCreator) {
        return mRequests.requestSearchListing(source, rootId, itemId, pattern,
                evtCreator);
    }

    @Override
    public int requestFilteredSearchListing(String source, String rootId, String itemId, String pattern,
                                                   JSONObject filter,
                                                   ItemEventCreator<Listing.Detailed> evtCreator) {
        return mRequests.requestFilteredSearchListing(source, rootId, itemId, pattern, filter,
                evtCreator);
    }

    @Override
    public int requestSearchPage(String source, String rootId, String itemId, String pattern, int start,
                                         JSONObject filter, Location location, Runnable callback) {
        return mRequests.requestSearchPage(source, rootId, itemId, pattern, start, filter, location,
                callback);
    }

    @Override
    public int requestWebBitmap(String url, int width, int height, boolean crop) {
        return mRequests.requestWebBitmap(url, width, height, crop);
    }

    @Override
    public int requestWebBitmap(String url, int width, int height, boolean crop,
                                       Events events, EventCreator<Bitmap> evtCreator) {
        return mRequests.requestWebBitmap(url, width, height, crop, events,
                evtCreator);
    }

    @Override
    public int submitComment(String id, Item.Comment comment) {
        return mRequests.submitComment(id, comment);
    }

    @Override
    public int submitPicture(String sheetId, String title, String author, byte[] pictureData) {
        return mRequests.submitPicture(sheetId, title, author, pictureData);
    }

    private boolean firstLaunch() {
        File root = App.get().getFilesDir();
        return !new File(root, "v" + number + "/").exists();
    }

    private void cleanupOnFirstLaunch() {
        File root = App.get().getFilesDir();

        // Matches any writable directory named v followed by one to six digits, such as v81 but
        // not vx or v1234567; each is deleted through its own DeleteFileRequestEvent rather than
        // inline.
        for (File f : root.listFiles()) {
            if (f != null && f.isDirectory() && f.canWrite() && f.getName()
                    .matches("v[0-9]{1,6}")) {
                Events.MAIN.post(new DeleteFileRequestEvent(f));
            }
        }
    }

    private void delete(File f) {
        if (f == null) {
            return;
        }

        if (f.isDirectory()) {
            for (File g : f.listFiles()) {
                delete(g);
            }
        }

        // Children are removed first because File.delete fails on a non-empty directory; the
        // boolean result is not checked.
        f.delete();
    }

    /**
     * Chooses Online only when it is available and the device is connected, else Offline if
     * available, else None, and then posts StartupEvent.
     */
    public void onEventBackgroundThread(OfflineStartedEvent evt) {
        if (Online.DATA.isAvailable()
                && ConnectivityReceiver.Connectivity.MANAGER.isConnected()) {
            Events.MAIN.post(Events.Sticky.DataSourceSelectionEvent.ONLINE);
        } else if (Offline.DATA.isAvailable()) {
            Events.MAIN.post(Events.Sticky.DataSourceSelectionEvent.OFFLINE);
        } else {
            Events.MAIN.post(Events.Sticky.DataSourceSelectionEvent.NONE);
        }

        Events.MAIN.post(StartupEvent.INSTANCE);
    }

    public void onEventAsync(StartupEvent evt) {
        if (firstLaunch()) {
            cleanupOnFirstLaunch();
        }
    }

    public void onEventMainThread(Events.Sticky.DataSourceSelectionEvent evt) {
        // Removing the sticky event keeps it from being delivered again to later registrations.
        Events.MAIN.remove(evt);

        // Requests still running on the outgoing delegate are cancelled before the swap.
        mRequests.cancelAllRequests();

        switch (evt) {
            case NONE:
                mRequests = None.DATA;
                break;
            case OFFLINE:
                mRequests = Offline.DATA;
                break;
            case ONLINE:
                mRequests = Online.DATA;
                break;
        }

        // Set after the swap, so deferred requests released by waitUntilReady use the newly chosen
        // delegate.
        mReady.set(true);
    }

    public void onEventAsync(DeleteFileRequestEvent evt) {
        delete(evt.file);
    }

    private void waitUntilReady() {
        // Polls every 250 ms; an interrupt ends only the current sleep and the loop keeps waiting.
        while (!mReady.get()) {
            try {
                Thread.sleep(250);
            } catch (InterruptedException e) {
            }
        }
    }

    public void onEventAsync(RequestItemWhenReadyEvent<? extends Item.Detailed> evt) {
        waitUntilReady();

        // The request id returned here is dropped, since requestItem already returned 0 to its
        // caller.
        mRequests.requestItem(evt.source, evt.rootId, evt.itemId, evt.evtCreator);
    }

    /**
     * Carries requestItem's arguments.
     */
    private static class RequestItemWhenReadyEvent<T extends Item.Detailed> implements
            Events.Event {
        public final String source;
        public final String rootId;
        public final String itemId;
        public final ItemEventCreator<T> evtCreator;

        public RequestItemWhenReadyEvent(String source, String rootId, String itemId, ItemEventCreator<T>
                evtCreator) {
            this.source = source;
            this.rootId = rootId;
            this.itemId = itemId;
            this.evtCreator = evtCreator;
        }
    }

    public enum OfflineStartedEvent implements Events.Event {
        INSTANCE
    }

    public enum StartupEvent implements Events.Event {
        INSTANCE
    }

    public static final class DeleteFileRequestEvent implements Events.Event {
        public final File file;

        public DeleteFileRequestEvent(File file) {
            this.file = file;
        }
    }
}
