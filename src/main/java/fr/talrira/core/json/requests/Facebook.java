/*
 * Talks to a remote login service for this install: it checks login state, logs out, posts a sheet
 * and builds the login address, each keyed by a random install UUID kept in the default
 * SharedPreferences. checkCredentials and logout answer through private Relay events that the
 * onEvent handlers receive while this enum is registered on Events.DATA. That registration lasts
 * only while such requests are outstanding, as counted by mCounter. Each handler turns a relay
 * into the matching public event on Events.MAIN. post bypasses the relay and yields
 * PostEvent.SUCCESS or FAILURE directly.
 */
package fr.talrira.core.json.requests;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;

import fr.talrira.core.App;
import fr.talrira.core.B64;
import fr.talrira.core.Events;
import fr.talrira.core.Events.Event;
import fr.talrira.core.Requests;
import fr.talrira.core.Version;
import fr.talrira.core.types.Sheet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public enum Facebook {
    VIA_FLUX, ;


    /**
     * The methods below append "?uuid=" and the install UUID to each endpoint.
     */
    private static final String LOGIN_URI =
            "https://auth.app.example/facebook/login.php";
    private static final String LOGOUT_URI =
            "https://auth.app.example/facebook/logout.php";
    private static final String CREDENTIALS_URI =
            "https://auth.app.example/facebook/credentials.php";
    private static final String POST_URI =
            "https://auth.app.example/facebook/post.php";

    // We don't want to unregister data as long as there are requests in progress
    private AtomicInteger mCounter = new AtomicInteger();


    /**
     * Asks whether this install's UUID is logged in and returns the request id at once. The answer
     * arrives later with that id: ConnectedEvent on success; on failure, NeedCredentialEvent
     * carrying fragment when openDialog is true, otherwise NotConnectedEvent.
     */
    public int checkCredentials(final Context context, final boolean openDialog, final Fragment fragment) {
        final String uri = CREDENTIALS_URI + "?uuid=" + getUUID(context);
        final int requestId = JSONRequests.RequestsId.nextRequestId();

        // Registration happens before sending so the relay event is not missed, and only the step
        // from 0 to 1 registers. For example, two checks in flight raise the counter to 2; the
        // first reply drops it to 1 and the listener stays, and the second drops it to 0 and
        // unregisters.
        if (mCounter.incrementAndGet() == 1) {
            Events.DATA.register(this);
        }
        NetworkRequests.NOT_CACHED.postJSON(uri, null, null, null, null,
                new JSONParser<Void>() {
                    @Override
                    public Void parse(final JSONObject json, final int responseCode) {
                        try {
                            // is_logged counts as logged in only when it reads TRUE or YES, in any
                            // letter case. Any other value, or a missing key caught as
                            // JSONException, falls through to the NoDataException below.
                            final String isConnected = json.getString("is_logged");
                            if (isConnected.equalsIgnoreCase("TRUE") ||
                                    isConnected.equalsIgnoreCase("YES")) {
                                return null;
                            }
                        } catch (final JSONException e) {
                        }

                        throw new NetworkRequests.NoDataException("No connected.");
                    }
                },
                new Requests.EventCreator<Void>() {
                    @Override
                    public Event success(final int requestId, Void data) {
                        return new RelayConnectedEvent(requestId);
                    }

                    @Override
                    public Event failure(final int requestId) {
                        if (openDialog) {
                            return new RelayNeedCredentialEvent(requestId, fragment);
                        } else {
                            return new RelayNotConnectedEvent(requestId);
                        }
                    }
                }, requestId,
                false
        );

        return requestId;
    }

    /**
     * Requests a logout for this install's UUID. Both outcomes end as DisconnectedEvent with the
     * returned id: isDisconnected is true on success and false on failure.
     */
    public int logout(final Context context) {
        final String uri = LOGOUT_URI + "?uuid=" + getUUID(context);
        final int requestId = JSONRequests.RequestsId.nextRequestId();


        // Same counter rule as in checkCredentials: each request adds one and its relay handler
        // removes it.
        if (mCounter.incrementAndGet() == 1) {
            Events.DATA.register(this);
        }
        NetworkRequests.NOT_CACHED.postJSON(uri, null, null, null, null,
                new Requests.EventCreator<Void>() {
                    @Override
                    public Event success(final int requestId, Void data) {
                        return new RelayDisconnectedEvent(requestId, true);
                    }

                    @Override
                    public Event failure(final int requestId) {
                        return new RelayDisconnectedEvent(requestId, false);
                    }
                }, requestId,
                true
        );

        return requestId;
    }

    /**
     * Builds a boundary-delimited form body and sends it, reporting PostEvent.SUCCESS or FAILURE.
     * The body holds the app version, the app link and the sheet path, both Base64 URL-safe
     * encoded, and the action postSheet. Any exception during preparation is rethrown as
     * RuntimeException.
     */
    public void post(final Context context, final Sheet.Detailed sheet) {
        try {
            final String appUrl = App.Links.APP.getUrl();
            final String sheetUrl = Online.DATA.mJSONServer.idToUrl(sheet.getFullId());
            // Drops the query string, from the first "?" to the end, so "a/b?x=1" becomes "a/b".
            final String postUri = sheetUrl.replaceAll("[?].*$", "");

            final ByteArrayOutputStream bytesOutput = new ByteArrayOutputStream();
            final String BOUNDARY;
            try {
                // Each field is the boundary, then a Content-Disposition line, a blank line and
                // the value. A final boundary closes the body.
                BOUNDARY = "--~~~B*O*U*N*D*A*R*Y*~~~~";
                bytesOutput.write(BOUNDARY.getBytes());
                bytesOutput.write(
                        ("\nContent-Disposition: form-data;name=\"version\"\n\n" + Version.CURRENT.number +
                                "\n")
                                .getBytes());
                bytesOutput.write(BOUNDARY.getBytes());
                bytesOutput.write(
                        ("\nContent-Disposition: form-data;" +
                                "name=\"link_url\"\n\n" +
                                B64.URL_SAFE.encode(appUrl) + "\n")
                                .getBytes());
                bytesOutput.write(BOUNDARY.getBytes());
                bytesOutput.write(
                        ("\nContent-Disposition: form-data;" +
                                "name=\"path\"\n\n" +
                                B64.URL_SAFE.encode(postUri) + "\n")
                                .getBytes());
                bytesOutput.write(BOUNDARY.getBytes());
                bytesOutput.write(
                        ("\nContent-Disposition: form-data;" +
                                "name=\"action\"\n\n" +
                                "postSheet" + "\n")
                                .getBytes());
                bytesOutput.write(BOUNDARY.getBytes());
            } catch (final IOException ex) {
                throw new RuntimeException(ex);
            } finally {
                try {
                    // ByteArrayOutputStream.close has no effect, so toByteArray below still
                    // returns every byte written.
                    bytesOutput.close();
                } catch (final IOException ex) {
                    // Ignore
                }

            }
            final byte[] content = bytesOutput.toByteArray();

            // Sent outside the counter and relay scheme with request id 0. The parser's Boolean
            // becomes the PostEvent directly.
            NetworkRequests.NOT_CACHED.postJSON(POST_URI +
                            "?uuid=" + getUUID(context),
                    content, "~~~B*O*U*N*D*A*R*Y*~~~~", null, null,
                    new JSONParser<Object>() {
                        @Override
                        public Object parse(final JSONObject json, final int responseCode) {
                            // A response without is_posted counts as posted.
                            if (!json.has("is_posted")) {
                                return true;
                            }

                            // A false is_posted is logged with fb_return when that key is present.
                            // An unreadable is_posted is treated as posted.
                            try {
                                final boolean isPosted = json.getBoolean("is_posted");
                                if (json.has("fb_return") && !isPosted) {
                                    Log.e(Facebook.class.getSimpleName(), json.getString("fb_return"));
                                }
                                return isPosted;
                            } catch (final JSONException e) {
                                e.printStackTrace();
                                return true;
                            }
                        }
                    },
                    new Requests.EventCreator<Object>() {
                        @Override
                        public Event success(final int requestId, Object data) {
                            // data is always a Boolean, since every branch of the parser above
                            // returns true or false.
                            return ((Boolean) data)
                                    ? PostEvent.SUCCESS
                                    : PostEvent.FAILURE;
                        }

                        @Override
                        public Event failure(final int requestId) {
                            return PostEvent.FAILURE;
                        }
                    }, 0,
                    false);

            return;
        } catch (final Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Treats the empty default as "no UUID yet". The first call creates a random UUID and stores
     * it with apply, which writes to disk later but updates the in-memory preferences at once, so
     * later calls see the same value.
     */
    private String getUUID(final Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String uuid = preferences.getString("UUID", "");
        if (uuid.length() == 0) {

            uuid = UUID.randomUUID().toString();
            preferences.edit().putString("UUID", uuid).apply();
        }

        return uuid;
    }

    /**
     * Each relay handler first releases its count, unregistering from Events.DATA when it reaches
     * zero, then reposts the outcome on Events.MAIN with the same request id.
     */
    public void onEvent(final RelayConnectedEvent event) {
        if (mCounter.decrementAndGet() == 0) {
            Events.DATA.unregister(this);
        }

        Events.MAIN.post(new ConnectedEvent(event.requestId));
    }

    public void onEvent(final RelayNeedCredentialEvent event) {
        if (mCounter.decrementAndGet() == 0) {
            Events.DATA.unregister(this);
        }

        Events.MAIN.post(new NeedCredentialEvent(event.requestId, event.fragment));
    }

    public void onEvent(final RelayNotConnectedEvent event) {
        if (mCounter.decrementAndGet() == 0) {
            Events.DATA.unregister(this);
        }

        Events.MAIN.post(new NotConnectedEvent(event.requestId));
    }

    public void onEvent(final RelayDisconnectedEvent event) {
        if (mCounter.decrementAndGet() == 0) {
            Events.DATA.unregister(this);
        }

        Events.MAIN.post(new DisconnectedEvent(event.requestId, event.isDisconnected));
    }


    /**
     * Uses App.get() as the context, so callers need not pass one.
     */
    public String getLoginUri() {
        return LOGIN_URI + "?uuid=" +
                getUUID(App.get());
    }

    /**
     * Posted on Events.MAIN by onEvent(RelayConnectedEvent) with the id that checkCredentials
     * returned.
     */
    public static class ConnectedEvent implements Event {
        public final int requestId;

        public ConnectedEvent(final int requestId) {
            this.requestId = requestId;
        }
    }

    public static class CancelEvent implements Event {
        public final int requestId;

        public CancelEvent(final int requestId) {
            this.requestId = requestId;
        }
    }

    public static class NotConnectedEvent implements Event {
        public final int requestId;

        public NotConnectedEvent(final int requestId) {
            this.requestId = requestId;
        }
    }

    public static class NeedCredentialEvent implements Event {
        public final int requestId;
        public final Fragment fragment;

        public NeedCredentialEvent(final int requestId, final Fragment fragment) {
            this.requestId = requestId;
            this.fragment = fragment;
        }
    }

    public static class DisconnectedEvent implements Event {
        public final int requestId;
        public final boolean isDisconnected;

        public DisconnectedEvent(final int requestId, final boolean isDisconnected) {
            this.requestId = requestId;
            this.isDisconnected = isDisconnected;
        }
    }

    /**
     * Private relay counterparts of the public events, with the same fields. The EventCreators
     * above create them and the onEvent handlers consume them.
     */
    private static class RelayConnectedEvent implements Event {
        public final int requestId;

        public RelayConnectedEvent(final int requestId) {
            this.requestId = requestId;
        }
    }

    private static class RelayNotConnectedEvent implements Event {
        public final int requestId;

        public RelayNotConnectedEvent(final int requestId) {
            this.requestId = requestId;
        }
    }

    private static class RelayNeedCredentialEvent implements Event {
        public final int requestId;
        public final Fragment fragment;

        public RelayNeedCredentialEvent(final int requestId, final Fragment fragment) {
            this.requestId = requestId;
            this.fragment = fragment;
        }
    }

    private static class RelayDisconnectedEvent implements Event {
        public final int requestId;
        public final boolean isDisconnected;

        public RelayDisconnectedEvent(final int requestId, final boolean isDisconnected) {
            this.requestId = requestId;
            this.isDisconnected = isDisconnected;
        }
    }

    /**
     * Outcome of post, produced without a request id.
     */
    public static enum PostEvent implements Event {
        SUCCESS, FAILURE
    }

}
