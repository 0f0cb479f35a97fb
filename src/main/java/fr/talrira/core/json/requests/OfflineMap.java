/*
 * Keeps the app's offline map archives and serves tile blobs from them: SQLite MBTiles files in a
 * "v82/offline/map" folder under the app's files directory, one archive per source name. Scans
 * through update() pick the highest-numbered archive per source and open it read-only. They fill
 * four maps keyed by source (database, version, bytes, zoom range), which getTileData() and the
 * getters read. Downloads arrive as DownloadMapEvent, write to ".tmp" files that can resume, then
 * rename and trigger a rescan. The mIsBusy flag serialises whole operations on the folder, while
 * mLock only guards the short reads and writes of the maps.
 */
package fr.talrira.core.json.requests;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import fr.talrira.core.App;
import fr.talrira.core.Events;
import fr.talrira.core.Version;
import fr.talrira.core.types.SideMenu;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

/**
 * A single enum constant, so one shared instance holds every open archive for the process.
 */
public enum OfflineMap {
    DATA;

    /**
     * Held only around map access and tile queries, never during file downloads, so tile reads
     * wait at most for a map rebuild or a close.
     */
    private final Lock mLock = new ReentrantLock();
    /**
     * Keyed by source name; a value may be null when the source has no readable archive, yet the
     * key is still present.
     */
    private Map<String, SQLiteDatabase> mDatabases = new HashMap<>( 8 );
    private Map<String, Integer> mVersions = new HashMap<>( 8 );
    private Map<String, Long> mBytes = new HashMap<>( 8 );
    /**
     * Accepts a download file name made of a name part (letters, digits, dashes, underscores), an
     * underscore, eight digits with optional dashes, and ".mbtiles" or ".mbtiles.tmp". Group 1 is
     * the name part, later joined to the requested version: for "alps_1234-56-78.mbtiles" and
     * version 9 the local name becomes "alps_9.mbtiles".
     */
    private Pattern mNamePattern = Pattern.compile( "^([a-zA-Z0-9-_]+)_([0-9]{4}-?[0-9]{2}-?[0-9]{2})\\.(mbtiles(?:\\.tmp)?)$" );

    /**
     * Public and read without the lock by getZooms(); each value is {min, max} zoom from the tiles
     * table, or null when the archive could not be read.
     */
    public Map<String, int[]> mZooms = new HashMap<>( 8 );

    /**
     * Spin flag taken with compareAndSet by clear(), update(), the ClearEvent handler and
     * downloadFile(), so only one of them works on the folder at a time; each releases it on its
     * own exit path.
     */
    private AtomicBoolean mIsBusy = new AtomicBoolean(false);

    /**
     * Registration means the handlers below receive posts from Events.MAIN as soon as the constant
     * is first used.
     */
    OfflineMap() {
        Events.MAIN.register( this );
    }

    /**
     * True when at least one source has an entry from the last scan, including entries whose
     * database failed to open.
     */
    public boolean isAvailable() {

        mLock.lock();

        try {

            return mDatabases.size() > 0;

        } finally {
            mLock.unlock();
        }
    }

    /**
     * Returns -1 both for a source never scanned and for one scanned with no matching archive,
     * since update() stores bestVersion starting at -1.
     */
    public int getArchiveVersion( String zone ) {
        Integer version = mVersions.get( zone );
        return version == null ? -1 : version;
    }

    /**
     * Sums the file lengths stored by the last scan; archives that failed to open were stored as 0
     * and add nothing.
     */
    public long getSize() {
        long bytes = 0;

        for( Long size : mBytes.values() ) {
            bytes += size;
        }

        return bytes;
    }

    /**
     * Empties all maps, closes every open database and deletes every file in the map folder,
     * partial downloads included.
     */
    void clear() {

        // Polls every 500 ms until no other operation holds the flag; an interruption is swallowed
        // and the wait goes on.
        while( !mIsBusy.compareAndSet( false, true ) ) {
            try {
                Thread.sleep( 500 );
            } catch( InterruptedException ignored ) {
            }
        }

        File dataDirectory = App.get().getFilesDir();

        File v82Directory = new File( dataDirectory, "v82/" );

        File offlineDirectory = new File( v82Directory, "offline" );
        File mapDirectory = new File( offlineDirectory, "map" );

        mLock.lock();

        try {
            mVersions.clear();
            mBytes.clear();
            mZooms.clear();

            Iterator<Map.Entry<String, SQLiteDatabase>> iter = mDatabases.entrySet().iterator();

            while( iter.hasNext() ) {
                SQLiteDatabase db = iter.next().getValue();

                if( db != null ) {
                    try {
                        db.close();
                    } catch( Exception ignored ) {
                    }
                }

                iter.remove();
            }
        } finally {
            mLock.unlock();
        }

        // Files are deleted after the lock is released, so tile readers are not held up by disk
        // work; by then they find no database to read.
        if( mapDirectory.exists() ) {
            removeFiles( mapDirectory );
        }

        mIsBusy.set( false );
    }

    /**
     * Deletes only direct children; a non-empty sub-folder stays, since File.delete() fails on it
     * and the result is not checked.
     */
    private void removeFiles( File src ) {
        File[] files = src.listFiles();

        if( files == null ) {
            return;
        }

        for( File file : files ) {
            if( file != null ) {
                file.delete();
            }
        }
    }

    /**
     * Handles a request to drop one source's archive, then rebuilds the maps for the app source
     * and the zones.
     */
    public void onEventMainThread( ClearEvent event ) {

        // Same wait as the other operations, but polling every 100 ms.
        while( !mIsBusy.compareAndSet( false, true ) ) {
            try {
                Thread.sleep( 100 );
            } catch( InterruptedException ignored ) {
            }
        }

        try {
            mLock.lock();

            try {
                File dataDirectory = App.get().getFilesDir();

                File v82Directory = new File( dataDirectory, "v82/" );

                File offlineDirectory = new File( v82Directory, "offline" );
                File mapDirectory = new File( offlineDirectory, "map" );

                if( mapDirectory.exists() ) {

                    File[] files = mapDirectory.listFiles();

                    if( files != null ) {

                        // Matches only final ".mbtiles" names, so a partial download for the same
                        // source is kept.
                        Pattern pattern = Pattern.compile( "^" + event.source + "_([0-9-]+)\\.mbtiles$" );

                        for( File file : files ) {
                            Matcher matcher = pattern.matcher( file.getName() );
                            // Only the first archive matching the source is deleted, before the
                            // rescan below rebuilds the maps, or else requested for deletion.
                            if( matcher.find() ) {
                                if( !file.delete() ) {
                                    Events.MAIN.post( new Version.DeleteFileRequestEvent( file ) );
                                }
                                break;
                            }
                        }
                    }
                }
            } finally {
                mLock.unlock();
            }
        } finally {
            mIsBusy.set( false );
        }

        // update() waits for the busy flag, so the maps are rebuilt once it is released.
        update();
    }

    /**
     * Scans only the app's own source, without taking the busy flag or clearing earlier entries;
     * zone archives are picked up on the next update().
     */
    public void start() {

        App app = App.get();
        File dataDirectory = app.getFilesDir();

        File v82Directory = new File( dataDirectory, "v82/" );

        File offlineDirectory = new File( v82Directory, "offline" );
        File mapDirectory = new File( offlineDirectory, "map" );

        if( !mapDirectory.exists() ) {
            return;
        }

        File[] files = mapDirectory.listFiles();

        // An empty or unlistable folder leaves the maps untouched and opens nothing.
        if( files == null || files.length <= 0 ) {
            return;
        }

        update( files, app.getSource() );

    }

    /**
     * Rescans for the app source plus every zone listed in App.Sources.ZONES.
     */
    public void update() {
        update( App.Sources.ZONES.get() );
    }

    /**
     * Closes and forgets every archive, then reopens the best archive per source and deletes the
     * final archives that no scan picked.
     */
    public void update( SideMenu.Zone[] zones ) {

        while( !mIsBusy.compareAndSet( false, true ) ) {
            try {
                Thread.sleep( 500 );
            } catch( InterruptedException ignored ) {
            }
        }

        try {
            mLock.lock();

            try {
                // Entries are cleared before the rescan, so any source without an archive ends up
                // with its default values. The databases opened by the last scan are closed.
                for( SQLiteDatabase db : mDatabases.values() ) {
                    if( db != null ) {
                        db.close();
                    }
                }
                mDatabases.clear();
                mVersions.clear();
                mBytes.clear();
                mZooms.clear();
            } finally {
                mLock.unlock();
            }

            File dataDirectory = App.get().getFilesDir();

            File v82Directory = new File( dataDirectory, "v82/" );

            File offlineDirectory = new File( v82Directory, "offline" );
            File mapDirectory = new File( offlineDirectory, "map" );

            if( !mapDirectory.exists() ) {
                return;
            }

            File[] files = mapDirectory.listFiles();

            if( files == null || files.length <= 0 ) {
                return;
            }

            // Collects only archives that were opened and measured, so a matching file that failed
            // to open is left out and gets deleted below.
            Set<File> usedFiles = new HashSet<>();

            File archive = update( files, App.get().getSource() );

            if( archive != null ) {
                usedFiles.add( archive );
            }

            // Each zone label is scanned like the app source; a label with no archive still gets
            // an entry with version -1.
            for( SideMenu.Zone zone : zones ) {
                archive = update( files, zone.label );

                if( archive != null ) {
                    usedFiles.add( archive );
                }
            }

            // Remove archives that are no longer in use, keeping partial downloads
            for( File file : files ) {
                if( file != null && !usedFiles.contains( file ) && !file.getName().endsWith( ".tmp" ) ) {
                    if( !file.delete() ) {
                        Events.MAIN.post( new Version.DeleteFileRequestEvent( file ) );
                    }
                }
            }
        } finally {
            mIsBusy.set( false );
        }
    }

    /**
     * Picks, among files named "<source>_<digits and dashes>.mbtiles", the one with the largest
     * number once dashes are removed, opens it read-only and stores its database, version, size
     * and zoom range under source. For "zone_12-34.mbtiles" and "zone_1300.mbtiles" the versions
     * are 1234 and 1300, so the second wins; on a tie the first listed stays. Returns the chosen
     * file only if it opened and has a non-zero length.
     */
    private File update( File[] files, String source ) {

        Pattern pattern = Pattern.compile( "^" + source + "_([0-9-]+)\\.mbtiles$" );

        File best = null;
        Matcher matcher = null;
        int bestVersion = -1;
        for( File file : files ) {
            if( file != null ) {
                matcher = pattern.matcher( file.getName() );

                if( matcher.find() ) {
                    // A digit run beyond int range, or dashes only, makes Integer.valueOf throw
                    // NumberFormatException, which is not caught here.
                    int version = Integer.valueOf( matcher.group( 1 ).replaceAll( "-", "" ) );

                    if( version > bestVersion ) {
                        best = file;
                        bestVersion = version;
                    }
                }
            }
        }

        int[] zoomLevels;
        SQLiteDatabase database;
        long fileSize;

        if( best != null ) {

            database = null;
            fileSize = 0;

            try {
                zoomLevels = new int[2];
                database = SQLiteDatabase.openDatabase( best.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY );

                // An archive without a tiles table, or with zoom values that do not parse as int,
                // throws here and lands in the catch below.
                zoomLevels[ 0 ] = Integer.valueOf( DatabaseUtils.stringForQuery( database, "SELECT MIN(zoom_level) FROM tiles", null ) );
                zoomLevels[ 1 ] = Integer.valueOf( DatabaseUtils.stringForQuery( database, "SELECT MAX(zoom_level) FROM tiles", null ) );

                fileSize = best.length();
            } catch( Exception e ) {
                // Any failure is recorded as an archive with no database, no zoom range and size
                // 0, so the file is later treated as unused.
                zoomLevels = null;

                if( database != null ) {
                    try {
                        database.close();
                    } catch( Exception ignored ) {
                    }
                    database = null;
                }

                fileSize = 0;
            }

        } else {
            zoomLevels = null;
            database = null;
            fileSize = 0;
        }

        // Entries are written even when no file matched, so later lookups find a null database
        // instead of a stale one.
        mLock.lock();

        try {
            mDatabases.put( source, database );
            mVersions.put( source, bestVersion );
            mBytes.put( source, fileSize );
            mZooms.put( source, zoomLevels );
        } finally {
            mLock.unlock();
        }

        // A zero size means no usable archive; returning null keeps the file out of usedFiles.
        return fileSize > 0 ? best : null;
    }

    /**
     * Looks up the tile in the source's archive and, if it is missing there, in the app source's
     * archive; returns null when neither holds it.
     */
    public byte[] getTileData( String source, int x, int y, int z ) {

        byte[] data;

        // The lock keeps clear() and update() from closing the databases during the read.
        mLock.lock();

        try {
            SQLiteDatabase database = mDatabases.get( source );

            if( database != null ) {
                data = getTileData( database, x, y, z );

                if( data != null ) {
                    return data;
                }
            }

            // No second lookup is made when the requested source already is the app source.
            String appSource = App.get().getSource();

            if( appSource.equals( source ) ) {
                return null;
            }

            database = mDatabases.get( appSource );

            if( database == null ) {
                return null;
            }

            return getTileData( database, x, y, z );
        } finally {
            mLock.unlock();
        }
    }

    private byte[] getTileData( SQLiteDatabase database, int x, int y, int z ) {

        // MBTiles rows are stored bottom-up, so the y coordinate is flipped
        double rowCount = Math.pow( 2, z );

        // For z = 2 there are 4 rows, so y = 0 maps to tile_row 3 and y = 3 to tile_row 0.
        Cursor cursor = database.rawQuery(
                "SELECT tile_data FROM tiles WHERE tile_column = ? AND tile_row = ? AND zoom_level = ? LIMIT 1",
                new String[]{String.valueOf( x ), String.valueOf( (int) ( rowCount - y ) - 1 ), String.valueOf( z )} );

        try {
            if( cursor != null && cursor.moveToFirst() ) {
                return cursor.getBlob( 0 );
            }
        } finally {
            if( cursor != null ) {
                cursor.close();
            }
        }

        return null;
    }

    /**
     * Falls back to zoom 0 to 17 when the source was never scanned or its archive could not be
     * read.
     */
    public int[] getZooms( String source ) {
        int[] zooms = mZooms.get( source );
        return zooms == null ? new int[]{0, 17} : zooms;
    }

    /**
     * Downloads one archive into "<name>_<version>.mbtiles.tmp" and renames it to the final name
     * on success; returns true only when that rename succeeded.
     */
    private boolean downloadFile( OkHttpClient client, String url, long size, int version, Updater.ProgressCallback callback ) {

        while( !mIsBusy.compareAndSet( false, true ) ) {
            try {
                Thread.sleep( 500 );
            } catch( InterruptedException ignored ) {
            }
        }

        boolean status = false;
        Request.Builder requestBuilder;

        // The busy flag is released however the download ends.
        try {
            do {

                // The file name is taken between the last "/" and any "?"; for
                // ".../alps_1234-56-78.mbtiles?k=1" it is "alps_1234-56-78.mbtiles".
                int questionMarkPosition = url.indexOf( '?' );
                int baseURLEndPosition = url.lastIndexOf( '/', questionMarkPosition == -1 ? url.length() : questionMarkPosition );

                if( baseURLEndPosition == -1 ) {
                    return false;
                }

                String filename = url.substring( baseURLEndPosition + 1, questionMarkPosition == -1 ? url.length() : questionMarkPosition );
                Matcher matcher = mNamePattern.matcher( filename );
                matcher.find();

                // The local name keeps the server's name part but uses the requested version,
                // matching the pattern that update() scans for.
                filename = matcher.group( 1 ) + "_" + version + ".mbtiles";

                requestBuilder = new Request.Builder()
                        .url( url )
                        .get();

                File dataDirectory = App.get().getFilesDir();
                File v82Directory = new File( dataDirectory, "v82/" );
                File offlineDirectory = new File( v82Directory, "offline" );
                File mapDirectory = new File( offlineDirectory, "map" );

                if( !mapDirectory.exists() && !mapDirectory.mkdirs() ) {
                    return false;
                }

                // The .tmp suffix keeps update() from opening or deleting the file while it grows.
                File partialFile = new File( mapDirectory, filename + ".tmp" );

                boolean appendFile = false;
                long offset = 0;

                // Resume a previous partial download
                if( partialFile.exists() && partialFile.length() > 1024 * 4 ) {
                    offset = partialFile.length();
                    appendFile = true;
                }

                // A partial file larger than 4096 bytes is resumed from its length, so 5000 bytes
                // on disk sends "bytes=5000-"; a smaller one is overwritten from byte 0.
                if( appendFile ) {
                    requestBuilder.addHeader( "Range", "bytes=" + offset + "-" );
                }

                BufferedSource input_stream = null;
                BufferedSink output_stream = null;

                try {
                    // The sink opens before the request, so a non-appending sink truncates the
                    // partial file even if the request then fails.
                    output_stream = Okio.buffer( appendFile ? Okio.appendingSink( partialFile ) : Okio.sink( partialFile ) );

                    // A blocking call on the caller's thread; cancelAll() from the abort listener
                    // makes it, or the body read, throw.
                    Response response = client.newCall( requestBuilder.build() ).execute();

                    if( response.isSuccessful() ) {

                        // A server that ignores the range sends the whole file, which then
                        // replaces the partial one.
                        if( appendFile && response.code() != HttpURLConnection.HTTP_PARTIAL ) {
                            output_stream.close();
                            output_stream = Okio.buffer( Okio.sink( partialFile ) );
                            offset = 0;
                        }

                        input_stream = response.body().source();
                        byte[] buffer = new byte[ 1024 * 1024 ];

                        int read;

                        try {
                            while( !input_stream.exhausted() ) {
                                read = input_stream.read( buffer );
                                output_stream.write( buffer, 0, read );
                                offset += read;
                                // Flushing each chunk keeps the file length in step with offset,
                                // which is what a later resume uses as its start.
                                output_stream.flush();

                                if( callback != null ) {
                                    // offset counts from the start of the file, resumed part
                                    // included, so progress is absolute.
                                    callback.onProgressUpdate( url, offset );
                                }
                            }

                            // Renaming moves the file under a name update() will match; a failed
                            // rename leaves status false and the .tmp in place.
                            status = partialFile.renameTo( new File( mapDirectory, filename ) );

                        } catch( IOException ignored ) {
                            // A read or write error leaves the partial file for a later resume and
                            // exits the loop with status false.
                            break;
                        }
                    } else {
                        // A non-2xx response is closed and false is returned; when appending, the
                        // bytes already on disk remain.
                        response.close();
                    }

                } catch( Exception e ) {
                    // Errors from opening the sink or from the call are only logged; status stays
                    // false.
                    Log.e( "Roamly", "Failed to download file", e );
                } finally {
                    if( output_stream != null ) {
                        try {
                            output_stream.close();
                        } catch( Exception ignored ) {
                        }
                    }

                    if( input_stream != null ) {
                        try {
                            input_stream.close();
                        } catch( Exception ignored ) {
                        }
                    }
                }

            } while( false );
        } finally {
            mIsBusy.set( false );
        }

        return status;
    }

    /**
     * Handler for DeleteOfflineMapEvent; clear() first waits for any running download or scan to
     * finish.
     */
    public void onEventAsync( final DeleteOfflineMapEvent event ) {
        clear();
    }

    /**
     * Downloads every URL of the event in order, reading urls, sizes and versions as parallel
     * arrays indexed alike. Each URL's partial progress is reported first, then the files are
     * fetched one by one; the first failure cleans up, posts DownloadMapFailedEvent and stops.
     * Once all succeed, final sizes are reported, update() rescans and DownloadMapDoneEvent is
     * posted.
     */
    public void onEventAsync( final DownloadMapEvent event ) {
        App app = App.get();
        // Sent on every request by the network interceptor below.
        final String userAgent = "roamly/" + app.getSource() + "/android/" + app.getVersionName();

        File dataDirectory = app.getFilesDir();
        File v82Directory = new File( dataDirectory, "v82/" );
        File offlineDirectory = new File( v82Directory, "offline" );
        File mapDirectory = new File( offlineDirectory, "map" );

        if( !mapDirectory.exists() ) {
            if( !mapDirectory.mkdirs() ) {
                Events.DATA.post( DownloadMapFailedEvent.INSTANCE );
                return;
            }
        }

        // Zero timeouts mean OkHttp never times out connects or reads, so a large archive is
        // stopped only by cancellation.
        final OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout( 0, TimeUnit.SECONDS )
                .readTimeout( 0, TimeUnit.SECONDS )
                .addNetworkInterceptor( new Interceptor() {
                    @Override
                    public Response intercept( Chain chain ) throws IOException {

                        Request request = chain.request();

                        return chain.proceed(
                                request.newBuilder()
                                        .addHeader( "User-Agent", userAgent )
                                        .build()
                        );
                    }
                } )
                .build();

        // Anonymous subscriber registered for this download run; an AbortDownloadMapEvent cancels
        // every call of this client.
        Object listener = new Object() {

            public void onEvent( AbortDownloadMapEvent event ) {
                client.dispatcher().cancelAll();
            }
        };

        Events.MAIN.register( listener );

        // Reports the size already on disk for each partial file, so progress starts where it
        // stopped.
        for( int i = 0; i < event.urls.length; i++ ) {

            String url = event.urls[ i ];
            int version = event.versions[ i ];

            // A null URL ends the whole run with a failure before any byte is fetched.
            if( url == null ) {
                Events.DATA.post( DownloadMapFailedEvent.INSTANCE );
                Events.MAIN.unregister( listener );
                client.dispatcher().cancelAll();
                return;
            }

            if( event.progressCallback != null ) {

                int questionMarkPosition = url.indexOf( '?' );
                String filename = url.substring( url.lastIndexOf( '/', questionMarkPosition == -1 ? url.length() : questionMarkPosition ) + 1, questionMarkPosition == -1 ? url.length() : questionMarkPosition );

                Matcher matcher = mNamePattern.matcher( filename );

                matcher.find();

                filename = matcher.group( 1 ) + "_" + version + ".mbtiles";

                File file = new File( mapDirectory, filename + ".tmp" );

                if( file.exists() ) {
                    event.progressCallback.onProgressUpdate( url, file.length() );
                }
            }
        }

        for( int i = 0; i < event.urls.length; i++ ) {

            String url = event.urls[ i ];
            long size = event.sizes[ i ];
            int version = event.versions[ i ];

            // Files are fetched strictly one after another; later URLs are not tried once one
            // fails.
            if( !downloadFile( client, url, size, version, event.progressCallback ) ) {

                File[] files = mapDirectory.listFiles();

                if( files != null ) {

                    int questionMarkPosition = url.indexOf( '?' );
                    String filename = url.substring( url.lastIndexOf( '/', questionMarkPosition == -1 ? url.length() : questionMarkPosition ) + 1, questionMarkPosition == -1 ? url.length() : questionMarkPosition );

                    Matcher matcher = mNamePattern.matcher( filename );

                    matcher.find();

                    filename = matcher.group( 1 ) + "_" + version + ".mbtiles.tmp";

                    for( File file : files ) {

                        // A partial file already longer than the expected size is deleted, so a
                        // retry downloads it from byte 0 instead of appending; a size of 0 or less
                        // disables this check.
                        boolean matchTooLongTmpFile = file.getName().equals( filename ) && size > 0 && file.length() > size;

                        if( file != null && ( ( !file.getName().equals( filename ) && file.getName().endsWith( "\\.mbtiles" ) ) || matchTooLongTmpFile ) ) {
                            file.delete();
                        }
                    }
                }

                Events.DATA.post( DownloadMapFailedEvent.INSTANCE );
                Events.MAIN.unregister( listener );
                client.dispatcher().cancelAll();

                return;
            }
        }

        // The abort listener is dropped once every file is in place.
        Events.MAIN.unregister( listener );
        client.dispatcher().cancelAll();

        // Reports each final archive's length as its completed progress.
        for( int i = 0; i < event.urls.length; i++ ) {

            if( event.progressCallback != null ) {

                String url = event.urls[ i ];
                int version = event.versions[ i ];

                int questionMarkPosition = url.indexOf( '?' );
                String filename = url.substring( url.lastIndexOf( '/', questionMarkPosition == -1 ? url.length() : questionMarkPosition ) + 1, questionMarkPosition == -1 ? url.length() : questionMarkPosition );

                Matcher matcher = mNamePattern.matcher( filename );

                matcher.find();

                filename = matcher.group( 1 ) + "_" + version + ".mbtiles";

                File file = new File( mapDirectory, filename );
                event.progressCallback.onProgressUpdate( url, file.length() );
            }
        }

        // The rescan opens the new archives and deletes older final archives for the same source,
        // since only the highest version per source is kept.
        update();
        Events.MAIN.post( DownloadMapDoneEvent.INSTANCE );
    }

    /**
     * Received by the listener registered during a download run; it cancels that run's calls.
     */
    public enum AbortDownloadMapEvent implements Events.Event {INSTANCE}

    /**
     * Posted on Events.MAIN after a download run and its rescan have both finished.
     */
    public enum DownloadMapDoneEvent implements Events.Event {INSTANCE}

    /**
     * Posted on Events.DATA when the folder cannot be made, a URL is null or a download fails.
     */
    public enum DownloadMapFailedEvent implements Events.Event {INSTANCE}

    /**
     * Makes the handler above call clear().
     */
    public enum DeleteOfflineMapEvent implements Events.Event {INSTANCE}

    /**
     * Carries one download run; the handler reads sizes and versions at the same index as each
     * URL, and a null progressCallback turns off progress reports.
     */
    public static class DownloadMapEvent implements Events.Event {
        public final Updater.ProgressCallback progressCallback;
        public final String[] urls;
        public final long[] sizes;
        public final int[] versions;

        public DownloadMapEvent( String[] urls, long[] sizes, int[] versions, Updater.ProgressCallback progressCallback ) {
            this.progressCallback = progressCallback;
            this.urls = urls;
            this.sizes = sizes;
            this.versions = versions;
        }
    }

    /**
     * Names the source whose archive the ClearEvent handler deletes.
     */
    public static class ClearEvent implements Events.Event {

        public final String source;

        public ClearEvent( String source ) {
            this.source = source;
        }
    }


}
