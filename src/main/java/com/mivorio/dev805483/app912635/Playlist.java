/*
 * Holds a list of AudioItems with a large header of public fields, a selected index and a shuffled
 * play order, and moves through the tracks under the shuffle and repeat modes.
 * AbstractPlaylistBuilder collects header values and track arrays, fetching RSS feeds for feed
 * entries. Its build() copies the builder's same-named public fields into a new Playlist by
 * reflection, picks an id and fills derived names. PlaylistLoader writes that header, the order
 * and the tracks as JSON to a private app file and reads them back in two steps, open then make.
 * Both helpers keep a volatile state that another thread can cancel.
 */
package com.mivorio.dev805483.app912635;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of AudioItems with a header (id, name, modes, source, owner class names, asset
 * folder and descriptive metadata), a current index and a play order. Playlists are made by a
 * PlaylistBuilder (from a screen's four resource arrays, or by a PlaylistManager expanding them)
 * or read back by a PlaylistLoader from the screen's saved playlist file.
 */
public class Playlist {

    /**
     * SHUFFLE plays through order, a random permutation rebuilt by shuffle(); SEQUENTIAL plays in
     * list order.
     */
    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    /**
     * Read only by next() and previous(). ONE_TRACK holds a finished track in place, ALL_TRACKS
     * wraps past either end of the play order, and OFF stops there.
     */
    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    /** How the playlist came to be: AUTOMATIC for the audio screens, MANUAL for the podcast screens. */
    public enum PlaylistSource implements Source, ExpandMode, SortMode, SortOrder, OrderType {
        /**
         * build() fills source from the builder's source field, else from the first non-null of
         * its other PlaylistSource fields. The saved header stores the value by name.
         */
        AUTOMATIC, MANUAL
    }

    /**
     * This and the next four interfaces only re-export PlaylistSource constants. The enum
     * implements them all, so the same two enum objects can be reached through any of these names.
     */
    public interface Source {
        PlaylistSource AUTOMATIC = PlaylistSource.AUTOMATIC;
        PlaylistSource MANUAL = PlaylistSource.MANUAL;
    }

    public interface ExpandMode {
        PlaylistSource AUTOMATIC = PlaylistSource.AUTOMATIC;
        PlaylistSource MANUAL = PlaylistSource.MANUAL;
    }

    public interface SortMode {
        PlaylistSource MANUAL = PlaylistSource.MANUAL;
    }

    public interface SortOrder {
        PlaylistSource MANUAL = PlaylistSource.MANUAL;
    }

    public interface OrderType {
        PlaylistSource AUTOMATIC = PlaylistSource.AUTOMATIC;
    }

    /**
     * Why the cursor moves on: MANUAL when the user asks for the next track, COMPLETED when the
     * current track has finished playing.
     */
    public enum AdvanceReason implements AdvanceMode, AdvanceType, AdvanceTrigger, SkipReason {
        /**
         * next() treats any reason other than MANUAL, including null, as a finished track.
         */
        MANUAL, COMPLETED
    }

    /**
     * These four interfaces re-export only MANUAL, the same object as AdvanceReason.MANUAL.
     */
    public interface AdvanceMode {
        AdvanceReason MANUAL = AdvanceReason.MANUAL;
    }

    public interface AdvanceType {
        AdvanceReason MANUAL = AdvanceReason.MANUAL;
    }

    public interface AdvanceTrigger {
        AdvanceReason MANUAL = AdvanceReason.MANUAL;
    }

    public interface SkipReason {
        AdvanceReason MANUAL = AdvanceReason.MANUAL;
    }

    /**
     * One generator shared by every playlist; shuffle() hands it to Collections.shuffle.
     */
    private static final Random RANDOM = new Random();

    // The playlist's identity: equal ids mean the same playlist, whichever path built it.
    public String id;
    /**
     * Setting this field directly makes no order. playOrder() keeps to list order until shuffle()
     * fills order with one entry per track, which setCurrentIndex and build() do.
     */
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Copied by build() from the builder's fields of the same names; none of the three is derived
     * from another.
     */
    public PlaylistSource source, sourceType, sortOrder;
    // Index of the current track in the list, -1 when none is selected.
    public int currentIndex = -1;
    // The service's playback state, copied in by the screens when they hand the playlist over and
    // kept current by the service while the playlist is its own.
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped,
            playerState = AudioService.PlaybackState.Stopped, state = AudioService.PlaybackState.Stopped;
    /**
     * These header strings, and the ones below, are filled by build() from builder fields of the
     * same name; deriveNames then fills the class-name and folder ones that are still null.
     * PlaylistLoader saves every non-null one and reads it back by field name, so renaming a field
     * loses its value from files saved before the rename.
     */
    public String folder, playlistId, title, description, author, imageUrl, name, link, audioFolder;
    public String artwork, category, className, artist, genre, image, album, activityClassName;
    public String descriptions, titles, trackTypes, copyright, artworkUrl, files, options, extras;
    public String assetFolder, folderPath, classNameSuffix, metadata, activityName, url, creator;
    public String playlistName, subtitle, settings, ownerClassName, ownerName, version, sourceName;
    public String baseUrl, type, attributes, mediaFolder, annotation, location, position, classNamePart;
    public String activityClassPart, currentPosition, format, playlistUrl, classNameHint, sourceId;
    public String owner, activityClassHint, sourceUrl, defaultTrackType, lastModified, playlistFolder;
    public String classNameFragment, tag, extension, shuffle, info, fileNames, creationTime, path;
    public String coverArt, webServiceUrl, webServiceVideoFormat, webServiceOptions;
    public String webServiceAudioFormat, webServiceFileNamePattern, defaultStreamType, audioItemCount;
    public String defaultDirectory, albumArt, targetClassName, classNameKeyword, trackUrlPrefix;
    public String albumImageUrl, trackUrlSuffix, playlistNature, volume, fade, titleIndex, titlePrefix;
    public String urlIndex, lastUpdate, sourceFolder, trackFileExtension, duration, mediaRoot;
    public String fileExtension, ownerKey, categories, filter, rootUrl, rootDir, streamUrlLen, createdAt;
    public String activityClassSuffix, types, fileResId, titleResId, descriptionResId, typeResId;
    public String homeUrl, dateTimeIso8601, useAsDefault, expandedPath, cover, site, playlistHtml;
    public String sourceClassName, basePath, durationSecs, trackInfoApi, defaultArtist, defaultImage;
    public String defaultAlbum, playlistClassName, playlistClassNameFragment, baseName, exportUrl;
    public String playlistType, albumArtUrl, authorId, loadedHref, serverType, subDir, iconName;
    public String backgroundName, headerImageName, thumbnailName, directory, trackType, rootDirectory;
    public String descriptionDirectory, audioDataDirectory, imageFileName, filePath, sourceDir;
    public String imageResId, adEventName, identifier, useDownloader, prefix, itemSource, shuffled;
    public String playMode, lastPosition, activityNameFragment, imageUri, defaultSound, classNameKey;
    public String partialClassName, tracks, flags, documentType, locationType, repeat, dynamic;
    public String filesResId, titlesResId, descriptionsResId, group, icon, properties, categoryName;
    public String artistName, soundsFolder, descriptionsFolder, titlesFolder, trackTypesFolder, charset;
    public String trackPosition, activityHint, details, sourceTitle, sourceExtra, mediaType;
    public String defaultDuration, defaultImageID, defaultIndex, idlePlaylistID, artworkName, origin;
    public String loadedDate, activityClass;
    /**
     * Private, so the reflective header copy and the JSON header skip it. Only build() and
     * fromJson add tracks, and nothing in this class removes them.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    // The play order under SHUFFLE: a permutation of the item indexes.
    private int[] order = new int[0];

    /**
     * Playlists come only from build() and fromJson.
     */
    private Playlist() {
    }

    // ---- look-ups ----

    public int size() {
        // getCount and getSize below give the same number.
        return items.size();
    }

    public int getCount() {
        return size();
    }

    public int getSize() {
        return size();
    }

    /** Null for an index out of range. */
    public AudioItem getItem(int index) {
        // isValidIndex rejects both ends, so -1 (no selection) and size() give null rather than an
        // exception.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getItem(long index) {
        // Range-checked before the cast so a large long can't wrap into range: (int) 4294967296L
        // is 0, which would otherwise return the first track.
        return index >= 0 && index < items.size() ? getItem((int) index) : null;
    }

    public AudioItem itemAt(int index) {
        return getItem(index);
    }

    public AudioItem get(int index) {
        return getItem(index);
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean hasIndex(int index) {
        return isValidIndex(index);
    }

    public boolean hasItem(int index) {
        return isValidIndex(index);
    }

    public boolean isValid(int index) {
        return isValidIndex(index);
    }

    /** Makes a valid index the current one; an index out of range is rejected. */
    public boolean selectTrack(int index) {
        // A rejected index leaves the selection and the shuffle order as they were.
        if (!isValidIndex(index)) {
            return false;
        }
        // Goes through setCurrentIndex, so picking another track under SHUFFLE also makes an order
        // led by that track.
        setCurrentIndex(index);
        return true;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public int currentIndex() {
        return getCurrentIndex();
    }

    public int getIndex() {
        return getCurrentIndex();
    }

    public int getSelectedIndex() {
        return getCurrentIndex();
    }

    /** An index out of range clears the selection (-1). Under SHUFFLE a picked track leads a fresh order. */
    public void setCurrentIndex(int index) {
        // Compared before clamping. From current 2, setting 2 reshuffles nothing; from -1, an
        // index of 99 counts as picked even though the index ends at -1 again.
        boolean picked = index != currentIndex;
        // Any index out of range, for example 5 in a three-track list, becomes -1, the
        // no-selection value the look-ups accept.
        currentIndex = isValidIndex(index) ? index : -1;
        if (picked && shuffleMode == ShuffleMode.SHUFFLE) {
            // The fresh order puts the picked track first, so next() then plays every other track
            // once before the order runs out.
            shuffle();
        }
    }

    public void setIndex(int index) {
        setCurrentIndex(index);
    }

    public void setSelectedIndex(int index) {
        setCurrentIndex(index);
    }

    public void setCurrent(int index) {
        setCurrentIndex(index);
    }

    public AudioItem getCurrentItem() {
        // Null when nothing is selected, since getItem(-1) is null.
        return getItem(currentIndex);
    }

    public AudioItem currentItem() {
        return getCurrentItem();
    }

    public AudioItem getCurrent() {
        return getCurrentItem();
    }

    public AudioItem getSelectedItem() {
        return getCurrentItem();
    }

    public AudioItem getItem() {
        return getCurrentItem();
    }

    public boolean isCurrentIndex(int index) {
        // -1 never matches, even while nothing is selected, so no row counts as current then.
        return index != -1 && index == currentIndex;
    }

    public boolean isCurrentIndex(long index) {
        // Same rule for long indexes; the int is widened, so nothing wraps.
        return index == (long) currentIndex && index != -1L;
    }

    /**
     * Every name in this group returns isCurrentIndex: true only for the selected track.
     */
    public boolean isCurrent(int index) { return isCurrentIndex(index); }
    public boolean isPlayable(int index) { return isCurrentIndex(index); }
    public boolean isCurrentTrack(int index) { return isCurrentIndex(index); }
    public boolean isPlayingAt(int index) { return isCurrentIndex(index); }
    public boolean isPlayingIndex(int index) { return isCurrentIndex(index); }
    public boolean canSelect(int index) { return isCurrentIndex(index); }
    public boolean isSelected(int index) { return isCurrentIndex(index); }
    public boolean isCurrentItem(int index) { return isCurrentIndex(index); }
    public boolean isSelectable(int index) { return isCurrentIndex(index); }
    public boolean isUsable(int index) { return isCurrentIndex(index); }
    public boolean isSameItemAt(int index) { return isCurrentIndex(index); }
    public boolean isActiveIndex(int index) { return isCurrentIndex(index); }
    public boolean canPlay(int index) { return isCurrentIndex(index); }
    public boolean canPlayAt(int index) { return isCurrentIndex(index); }
    public boolean canPlayIndex(int index) { return isCurrentIndex(index); }
    public boolean isPlayingItem(int index) { return isCurrentIndex(index); }
    public boolean isAllowedIndex(int index) { return isCurrentIndex(index); }
    public boolean isEnabled(int index) { return isCurrentIndex(index); }
    public boolean isPlayableAt(int index) { return isCurrentIndex(index); }

    /** Index of the same track (AudioItem.isSameAs), -1 if absent. */
    public int indexOf(AudioItem item) {
        // Returns the first match, so of two tracks that are the same by isSameAs, the later one
        // is never found. A null item gives -1.
        if (item != null) {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).isSameAs(item)) {
                    return i;
                }
            }
        }
        return -1;
    }

    public int indexOfItem(AudioItem item) {
        return indexOf(item);
    }

    /** Index of the first track with this uri, -1 if absent. */
    public int indexOfUri(String uri) {
        // Compared with uri.equals, so a null argument gives -1 and tracks whose uri is null never
        // match.
        if (uri != null) {
            for (int i = 0; i < items.size(); i++) {
                if (uri.equals(items.get(i).uri)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * These search by uri, unlike indexOf(AudioItem), which matches by isSameAs.
     */
    public int indexOf(String uri) { return indexOfUri(uri); }
    public int indexOfUrl(String uri) { return indexOfUri(uri); }
    public int indexOfFile(String uri) { return indexOfUri(uri); }
    public int indexOfPath(String uri) { return indexOfUri(uri); }
    public int indexOfLocation(String uri) { return indexOfUri(uri); }
    public int indexOfLink(String uri) { return indexOfUri(uri); }

    /** The uri (cache key) of a track, null for an index out of range. */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        // Null both for an index out of range and for a track with no uri.
        return item != null ? item.uri : null;
    }

    public String getItemUri(long index) {
        // Checked before the cast for the same reason as getItem(long).
        return index >= 0 && index < items.size() ? getUri((int) index) : null;
    }

    /**
     * Every name in this group returns getUri(index).
     */
    public String getItemUri(int index) { return getUri(index); }
    public String getItemKey(int index) { return getUri(index); }
    public String getUrl(int index) { return getUri(index); }
    public String uriAt(int index) { return getUri(index); }
    public String urlAt(int index) { return getUri(index); }
    public String getTrackUri(int index) { return getUri(index); }
    public String getUriAt(int index) { return getUri(index); }
    public String getTrackKey(int index) { return getUri(index); }
    public String getItemUrl(int index) { return getUri(index); }
    public String getLocation(int index) { return getUri(index); }
    public String getCacheKey(int index) { return getUri(index); }
    public String fileAt(int index) { return getUri(index); }
    public String getEntry(int index) { return getUri(index); }
    public String getTrackId(int index) { return getUri(index); }
    public String getUrlAt(int index) { return getUri(index); }
    public String getPath(int index) { return getUri(index); }
    public String getItemPath(int index) { return getUri(index); }
    public String getLink(int index) { return getUri(index); }

    // ---- navigation ----

    private int[] playOrder() {
        // The stored order is used only when its length matches the track count. Otherwise list
        // order is used, as right after shuffleMode is set directly or after reading a file whose
        // order has the wrong length.
        if (shuffleMode == ShuffleMode.SHUFFLE && order.length == items.size()) {
            return order;
        }
        // A new array on each call, so callers can't change the order through it.
        int[] sequential = new int[items.size()];
        for (int i = 0; i < sequential.length; i++) {
            sequential[i] = i;
        }
        return sequential;
    }

    private static int positionOf(int[] sequence, int index) {
        // Linear search that returns -1 when the index is absent, which is always the case for
        // currentIndex -1.
        for (int i = 0; i < sequence.length; i++) {
            if (sequence[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves the current index to the next track in the play order (the shuffled order under
     * SHUFFLE). With no current track the first one in the play order is taken. At the end of the
     * order it wraps to the start only under ALL_TRACKS. A finished track (COMPLETED) under
     * ONE_TRACK keeps its index, so it is played again; a MANUAL skip always moves on.
     * Returns false when the index did not move (empty list, or the end without ALL_TRACKS).
     */
    public boolean next(AdvanceReason reason) {
        int count = items.size();
        if (count == 0) {
            return false;
        }
        // Under ONE_TRACK a finished selected track stays put, and true means play it again. A
        // MANUAL skip falls through to the normal move, and with no selection ONE_TRACK also moves
        // to the first track.
        if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int[] sequence = playOrder();
        // Trace with order [2, 0, 3, 1]: from 3 (position 2) the next track is 1. From 1 (position
        // 3, the last) it goes to 2 under ALL_TRACKS, else next() returns false.
        int position = positionOf(sequence, currentIndex);
        if (position < 0) {
            // With no selection, playback starts at the head of the play order, which after
            // shuffle() is random.
            currentIndex = sequence[0];
        } else if (position + 1 < count) {
            currentIndex = sequence[position + 1];
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = sequence[0];
        } else {
            // At the end of the order under OFF, and under ONE_TRACK for a MANUAL skip, the index
            // is left unchanged.
            return false;
        }
        return true;
    }

    /**
     * advance, moveToNext and moveNext are next() under other names.
     */
    public boolean advance(AdvanceReason reason) { return next(reason); }
    public boolean moveToNext(AdvanceReason reason) { return next(reason); }
    public boolean moveNext(AdvanceReason reason) { return next(reason); }

    /**
     * Moves the current index to the previous track in the play order; at the start it wraps to
     * the last one only under ALL_TRACKS. With no current track the first one is taken.
     */
    public boolean previous() {
        int count = items.size();
        if (count == 0) {
            return false;
        }
        int[] sequence = playOrder();
        // Same look-up as next(); ONE_TRACK plays no part here.
        int position = positionOf(sequence, currentIndex);
        if (position < 0) {
            currentIndex = sequence[0];
        } else if (position > 0) {
            currentIndex = sequence[position - 1];
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            // Wraps to the end of the play order, sequence[count - 1], which under SHUFFLE need
            // not be the last list index.
            currentIndex = sequence[count - 1];
        } else {
            return false;
        }
        return true;
    }

    /**
     * These five names all call previous().
     */
    public boolean moveToPrevious() { return previous(); }
    public boolean playPrevious() { return previous(); }
    public boolean movePrevious() { return previous(); }
    public boolean prev() { return previous(); }
    public boolean previousTrack() { return previous(); }

    /**
     * Makes a new random play order. The current track comes first in it, so next() then walks
     * through every other track once before the order ends.
     */
    public void shuffle() {
        List<Integer> indexes = new ArrayList<Integer>();
        // Collects every index but the current one; with no selection (-1) all indexes go in.
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                indexes.add(i);
            }
        }
        // The shared RANDOM gives each call its own permutation.
        Collections.shuffle(indexes, RANDOM);
        if (isValidIndex(currentIndex)) {
            // Trace with five tracks and current 2: the others [0, 1, 3, 4] might shuffle to [3,
            // 0, 4, 1], and the result is [2, 3, 0, 4, 1]. Its length equals size(), so
            // playOrder() will use it.
            indexes.add(0, currentIndex);
        }
        int[] shuffled = new int[indexes.size()];
        for (int i = 0; i < shuffled.length; i++) {
            shuffled[i] = indexes.get(i);
        }
        order = shuffled;
    }

    /**
     * Another name for shuffle().
     */
    public void reshuffle() {
        shuffle();
    }

    // ---- comparisons ----

    /** Same playlist: the same id (null-safe). */
    public boolean isSamePlaylist(Playlist other) {
        // Two distinct playlists with null ids are never the same; an id matches only an equal id.
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    /**
     * These names compare ids through isSamePlaylist.
     */
    public boolean isSameAs(Playlist other) { return isSamePlaylist(other); }
    public boolean matches(Playlist other) { return isSamePlaylist(other); }
    public boolean isSame(Playlist other) { return isSamePlaylist(other); }
    public boolean sameAs(Playlist other) { return isSamePlaylist(other); }
    public boolean hasSameId(Playlist other) { return isSamePlaylist(other); }
    public boolean isSameList(Playlist other) { return isSamePlaylist(other); }
    public boolean isSameContent(Playlist other) { return isSamePlaylist(other); }
    public boolean hasSameSource(Playlist other) { return isSamePlaylist(other); }
    public boolean isSameSource(Playlist other) { return isSamePlaylist(other); }

    /** The same object. */
    public boolean isSameInstance(Object other) {
        return other == this;
    }

    /**
     * These overload the id-based names above with an Object parameter. Java chooses the overload
     * by the argument's declared type, so a Playlist variable compares ids while the same object
     * passed as Object compares identity.
     */
    public boolean isSameAs(Object other) { return isSameInstance(other); }
    public boolean matches(Object other) { return isSameInstance(other); }
    public boolean isSame(Object other) { return isSameInstance(other); }
    public boolean sameAs(Object other) { return isSameInstance(other); }
    public boolean isSameContent(Object other) { return isSameInstance(other); }
    public boolean isEqualTo(Object other) { return isSameInstance(other); }
    public boolean isIdentical(Object other) { return isSameInstance(other); }
    public boolean isIdenticalTo(Object other) { return isSameInstance(other); }
    public boolean contentEquals(Object other) { return isSameInstance(other); }
    public boolean isSameObject(Object other) { return isSameInstance(other); }
    public boolean equalsPlaylist(Object other) { return isSameInstance(other); }
    public boolean isEquivalentTo(Object other) { return isSameInstance(other); }
    public boolean isEqual(Object other) { return isSameInstance(other); }

    /** Same playlist holding the same tracks in the same list order. */
    public boolean hasSameItems(Playlist other) {
        // The id check comes first, so identical tracks under different ids give false.
        if (!isSamePlaylist(other)) {
            return false;
        }
        if (other == this) {
            return true;
        }
        // Different counts end the check early. Otherwise tracks are compared pairwise in list
        // order, ignoring the play order and the selection.
        if (other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * All of these are hasSameItems.
     */
    public boolean hasSameTracks(Playlist other) { return hasSameItems(other); }
    public boolean hasSameContent(Playlist other) { return hasSameItems(other); }
    public boolean containsPlaylist(Playlist other) { return hasSameItems(other); }
    public boolean sharesItemsWith(Playlist other) { return hasSameItems(other); }
    public boolean sameTracks(Playlist other) { return hasSameItems(other); }
    public boolean sameContent(Playlist other) { return hasSameItems(other); }
    public boolean sameContents(Playlist other) { return hasSameItems(other); }

    /** Same tracks in the same play order (same shuffle mode and shuffled order). */
    public boolean hasSameOrder(Playlist other) {
        // Besides the tracks, compares the shuffle mode and the play order in effect; the repeat
        // mode and the selected index are not compared. Two SEQUENTIAL playlists with the same
        // tracks pass, since both use list order.
        return other == this || (hasSameItems(other) && shuffleMode == other.shuffleMode
                && Arrays.equals(playOrder(), other.playOrder()));
    }

    /**
     * All of these are hasSameOrder.
     */
    public boolean isSameOrder(Playlist other) { return hasSameOrder(other); }
    public boolean sameOrder(Playlist other) { return hasSameOrder(other); }
    public boolean sharesShuffleOrder(Playlist other) { return hasSameOrder(other); }
    public boolean hasSameShuffleOrder(Playlist other) { return hasSameOrder(other); }
    public boolean hasSameShuffle(Playlist other) { return hasSameOrder(other); }
    public boolean matchesList(Playlist other) { return hasSameOrder(other); }
    public boolean isEquivalent(Playlist other) { return hasSameOrder(other); }

    /** Every track of this playlist is also in the other one (same playlist id). */
    public boolean isSubsetOf(Playlist other) {
        // Requires the same id; an empty playlist with that id is a subset of any other list with
        // that id.
        if (!isSamePlaylist(other)) {
            return false;
        }
        for (AudioItem item : items) {
            // Each track needs only one match by isSameAs, so duplicates here can all match one
            // track of the other list.
            if (other.indexOf(item) == -1) {
                return false;
            }
        }
        return true;
    }

    // ---- statics ----

    /**
     * A playlist is expandable when one of its tracks is a feed: its episodes have to be fetched
     * off the main thread, so the screen goes through its PlaylistManager (load the saved file,
     * else expand and save). Playlists without feeds are built straight from the arrays.
     */
    public static boolean isExpandable(Context ctx, int trackTypesResId, int trackFilesResId) {
        // Loops over the types array and uses files only as a fallback, so a file with no type
        // entry is never checked.
        String[] types = ctx.getResources().getStringArray(trackTypesResId);
        String[] files = ctx.getResources().getStringArray(trackFilesResId);
        for (int i = 0; i < types.length; i++) {
            // A files array shorter than types gives null, and then the token alone, or ASSET,
            // decides.
            if (trackTypeOf(types[i], i < files.length ? files[i] : null) == AudioItem.TrackType.FEED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every name in this group returns isExpandable with the same arguments.
     */
    public static boolean loadFromResources(Context ctx, int types, int files) { return isExpandable(ctx, types, files); }
    public static boolean hasExpandableTracks(Context ctx, int types, int files) { return isExpandable(ctx, types, files); }
    public static boolean needsExpansion(Context ctx, int types, int files) { return isExpandable(ctx, types, files); }
    public static boolean canExpand(Context ctx, int types, int files) { return isExpandable(ctx, types, files); }
    public static boolean hasResourceTracks(Context ctx, int types, int files) { return isExpandable(ctx, types, files); }
    public static boolean hasResources(Context ctx, int types, int files) { return isExpandable(ctx, types, files); }
    public static boolean isInAssets(Context ctx, int types, int files) { return isExpandable(ctx, types, files); }
    public static boolean hasCachedPlaylist(Context ctx, int types, int files) { return isExpandable(ctx, types, files); }
    public static boolean isAvailable(Context ctx, int types, int files) { return isExpandable(ctx, types, files); }
    public static boolean exists(Context ctx, int types, int files) { return isExpandable(ctx, types, files); }
    public static boolean hasSavedCopy(Context ctx, int types, int files) { return isExpandable(ctx, types, files); }
    public static boolean isLoadable(Context ctx, int types, int files) { return isExpandable(ctx, types, files); }

    /**
     * The type of a track from its token in the track types array (AudioItem.TrackType lists the
     * tokens). An unknown or empty token is taken from the file: a URL is a remote file, anything
     * else an asset.
     */
    static AudioItem.TrackType trackTypeOf(String token, String file) {
        // fromToken gives null for a token it doesn't know.
        AudioItem.TrackType type = AudioItem.TrackType.fromToken(token);
        if (type == null) {
            // For example, an unknown token with a file containing "://" gives REMOTE, and one
            // with a plain asset path gives ASSET. The fallback never gives FEED, so a feed needs
            // its token.
            type = file != null && file.contains("://") ? AudioItem.TrackType.REMOTE : AudioItem.TrackType.ASSET;
        }
        return type;
    }

    // Called by the screens on the line before comparing their playlist with the service's one;
    // there is nothing to prepare.
    public static void prepare() {}
    public static void checkState() {}
    public static void checkConsistency() {}
    public static void prepareComparison() {}
    public static void reset() {}
    public static void ensureInitialized() {}
    public static void syncState() {}
    public static void sync() {}
    public static void beginSync() {}
    public static void validate() {}
    public static void verifyState() {}
    public static void ensureLoaded() {}
    public static void validateState() {}
    public static void prepareSync() {}
    public static void isDebugEnabled() {}
    public static void verify() {}
    public static void prepareCompare() {}
    public static void isLoggingEnabled() {}
    public static void resetCurrent() {}
    public static void isMergeEnabled() {}
    public static void debugEnabled() {}
    public static void trace() {}
    public static void getMode() {}
    public static void beginMerge() {}
    public static void beginUpdate() {}
    public static void initialize() {}
    public static void resetStatics() {}
    public static void resetSession() {}
    public static void clearState() {}
    public static void resetMatchState() {}
    public static void isShared() {}
    public static void beginCompare() {}
    public static void isDebug() {}
    public static void logState() {}
    public static void resetComparison() {}
    public static void checkPlaylists() {}
    public static void debugCheck() {}
    public static void clearPending() {}
    public static void checkLoaded() {}

    // ---- header fields ----

    private static Object fieldValue(Field field, Object owner) {
        try {
            // Access failures become IllegalStateException so callers need not declare them;
            // isHeaderField limits these calls to public fields.
            return field.get(owner);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void setFieldValue(Field field, Object owner, Object value) {
        try {
            field.set(owner, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean isHeaderField(Field field) {
        // Excludes RANDOM, the private items and order, the builder's private state and any final
        // field, so only settable header values are copied, saved or read.
        int modifiers = field.getModifiers();
        return Modifier.isPublic(modifiers) && !Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers);
    }

    private static String firstOf(String... values) {
        // Empty strings count as unset, like null; if every value is unset the result is null.
        for (String value : values) {
            if (value != null && value.length() > 0) {
                return value;
            }
        }
        return null;
    }

    /**
     * Fills the names the screens read for one value when the builder left them unset: the
     * playlist id under its other names, the owner screen's class name, the part of it an
     * episode screen looks for (the id's screen prefix before "/"), and the asset folder.
     */
    private void deriveNames(String ownerClass, String detailClass) {
        // playlistId always mirrors id and replaces any value copied from the builder; identifier
        // is kept when already set.
        playlistId = id;
        if (identifier == null) {
            identifier = id;
        }
        String part = id;
        // The > 0 test keeps an id that starts with '/' whole; only a non-empty prefix before the
        // first '/' is taken.
        if (id != null && id.indexOf('/') > 0) {
            part = id.substring(0, id.indexOf('/'));
        }
        // A key such as "Audio483590/playlist_1" starts with its screen's class name; this is
        // all a playlist rebuilt by a manager (from its id and name) still knows of its owner.
        String screenClass = part;
        // A part without '.' is taken as a simple class name in this package; a dotted part is
        // used as it is.
        if (part != null && part.indexOf('.') < 0) {
            screenClass = Playlist.class.getPackage().getName() + "." + part;
        }
        // For these names the detail class wins over the owner class, while ownerClassName prefers
        // the owner class. Each field is filled only while still null, so a value the builder set,
        // even an empty one, stays.
        String fullName = firstOf(detailClass, ownerClass, screenClass);
        if (className == null) className = fullName;
        if (activityClassName == null) activityClassName = fullName;
        if (ownerClassName == null) ownerClassName = firstOf(ownerClass, detailClass, screenClass);
        if (targetClassName == null) targetClassName = fullName;
        if (playlistClassName == null) playlistClassName = fullName;
        if (activityClass == null) activityClass = fullName;
        if (sourceClassName == null) sourceClassName = fullName;
        // These names get the short part, not the full class name; with a null id they stay null.
        if (classNameSuffix == null) classNameSuffix = part;
        if (activityName == null) activityName = part;
        if (classNamePart == null) classNamePart = part;
        if (activityClassPart == null) activityClassPart = part;
        if (classNameHint == null) classNameHint = part;
        if (activityClassHint == null) activityClassHint = part;
        if (classNameFragment == null) classNameFragment = part;
        if (sourceName == null) sourceName = part;
        if (ownerName == null) ownerName = part;
        if (sourceId == null) sourceId = part;
        if (ownerKey == null) ownerKey = part;
        if (activityClassSuffix == null) activityClassSuffix = part;
        if (classNameKeyword == null) classNameKeyword = part;
        if (playlistClassNameFragment == null) playlistClassNameFragment = part;
        if (activityNameFragment == null) activityNameFragment = part;
        if (classNameKey == null) classNameKey = part;
        if (partialClassName == null) partialClassName = part;
        if (activityHint == null) activityHint = part;
        // All the folder names default to folder.
        if (audioFolder == null) audioFolder = folder;
        if (assetFolder == null) assetFolder = folder;
        if (folderPath == null) folderPath = folder;
        if (mediaFolder == null) mediaFolder = folder;
        if (playlistFolder == null) playlistFolder = folder;
    }

    // ---- builder ----

    /**
     * Builds a Playlist. The screens set the header fields they use (each under its own names),
     * add the tracks from their four parallel arrays (files, titles, descriptions, track types)
     * and call build(). A feed entry is fetched and each RSS 2.0 item with an enclosure becomes a
     * remote track. cancel() may be called from another thread while tracks are being added.
     * The other builder names (PlaylistExpander, Builder, Expander) are sub-types of this base.
     */
    public abstract static class AbstractPlaylistBuilder<B extends AbstractPlaylistBuilder<B>> {

        /**
         * Progress values for state. addTracks moves it to RUNNING and then to FINISHED, and it
         * never returns to PENDING.
         */
        private static final int PENDING = 0;
        private static final int RUNNING = 1;
        private static final int FINISHED = 2;

        /**
         * Header defaults copied into the playlist by build(). Fields the Playlist lacks, such as
         * key, ownerClass or the detail class names, are used only to pick the id and the owner
         * and detail classes.
         */
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * The last four exist only here; build() uses them for source when source is null.
         */
        public PlaylistSource source, sourceType, sortOrder, expandMode, sortMode, orderType, playlistSource;
        public int currentIndex = -1;
        public String activityClassName, adEventName, album, albumArt, albumArtUrl, albumImageUrl;
        public String annotation, artist, artistName, artwork, artworkName, artworkUrl, assetPath;
        public String attributes, audioDataDirectory, audioItemCount, author, authorId, backgroundName;
        public String baseName, basePath, baseUrl, cacheKey, categories, category, charset, className;
        public String copyright, cover, coverArt, createdAt, creationTime, creator, currentPosition;
        public String dateTimeIso8601, defaultAlbum, defaultArtist, defaultDirectory, defaultDuration;
        public String defaultImage, defaultImageID, defaultIndex, defaultSound, defaultStreamType;
        public String defaultTrackType, description, descriptionDirectory, descriptionResId, descriptions;
        public String descriptionsFolder, descriptionsResId, detailActivity, detailActivityClass;
        public String detailActivityClassName, detailClassName, details, duration, durationSecs, dynamic;
        public String episodeClass, episodeClassName, expandedPath, exportUrl, extension, extras, fade;
        public String fileExtension, fileNames, filePath, fileResId, files, filesResId, filter, flags;
        public String folder, format, genre, handlerClassName, headerImageName, homeUrl, icon, iconName, id;
        public String identifier, idlePlaylistID, image, imageFileName, imageResId, imageUri, imageUrl, info;
        public String itemActivityClassName, itemClassName, itemSource, key, lastModified, lastPosition;
        public String lastUpdate, link, loadedDate, loadedHref, location, locationType, mediaFolder;
        public String mediaRoot, mediaType, metadata, name, onTapClassName, options, origin, owner;
        public String ownerClass, ownerClassName, ownerId, ownerName, path, playMode, playlistHtml;
        public String playlistId, playlistKey, playlistNature, playlistServerType, playlistSubDir;
        public String playlistType, playlistUrl, position, prefix, properties, repeat, rootDir;
        public String rootDirectory, rootUrl, settings, shuffle, shuffled, site, soundsFolder, sourceDir;
        public String sourceExtra, sourceFolder, sourceId, sourceName, sourceTitle, sourceUrl, storageKey;
        public String streamUrlLen, subtitle, tag, thumbnailName, title, titleIndex, titlePrefix, titleResId;
        public String titles, titlesFolder, titlesResId, trackFileExtension, trackInfoApi, trackPosition;
        public String trackType, trackTypes, trackTypesFolder, trackUrlPrefix, trackUrlSuffix, tracks, type;
        public String typeResId, types, uid, uniqueId, url, urlIndex, useAsDefault, useDownloader, version;
        public String volume, webServiceAudioFormat, webServiceFileNamePattern, webServiceOptions;
        public String webServiceVideoFormat;
        /**
         * Private, so the reflective header copy skips it. build() copies its contents into the
         * playlist's own list, so later addTracks calls don't change a built playlist.
         */
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile, like the flags below, so status reads and cancel() on another thread see the
         * building thread's writes.
         */
        private volatile int state = PENDING;
        private volatile boolean cancelled;
        /**
         * Set only by a feed error that happens without a cancel; build() then returns null.
         */
        private volatile boolean failed;
        /**
         * The open feed connection, published so cancel() can disconnect it; null between feeds.
         */
        private volatile HttpURLConnection connection;

        protected AbstractPlaylistBuilder() {
        }

        /**
         * Sets only id and name; build() still derives the rest.
         */
        protected AbstractPlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        protected AbstractPlaylistBuilder(String id, PlaylistSource source) {
            this.id = id;
            this.source = source;
        }

        @SuppressWarnings("unchecked")
        private B self() {
            // Unchecked cast that holds when a subclass passes itself as B, as the four below do,
            // so chained calls keep the subclass type.
            return (B) this;
        }

        /** Adds the tracks of the four parallel resource arrays. */
        public B fromResources(Context ctx, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
            // Reads all four arrays at once and then adds tracks as addTracks(String[]...) does,
            // feeds included; with a feed entry this does network work on the calling thread.
            Resources resources = ctx.getResources();
            return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId));
        }

        /**
         * Every name in this group calls fromResources with files, titles, descriptions and
         * trackTypes in that argument order.
         */
        public B addTracks(Context c, int f, int t, int d, int y) { return fromResources(c, f, t, d, y); }
        public B withResources(Context c, int f, int t, int d, int y) { return fromResources(c, f, t, d, y); }
        public B withTracks(Context c, int f, int t, int d, int y) { return fromResources(c, f, t, d, y); }
        public B loadTracks(Context c, int f, int t, int d, int y) { return fromResources(c, f, t, d, y); }
        public B loadResources(Context c, int f, int t, int d, int y) { return fromResources(c, f, t, d, y); }
        public B addTracksFromResources(Context c, int f, int t, int d, int y) { return fromResources(c, f, t, d, y); }
        public B withTrackResources(Context c, int f, int t, int d, int y) { return fromResources(c, f, t, d, y); }
        public B setTracks(Context c, int f, int t, int d, int y) { return fromResources(c, f, t, d, y); }
        public B loadFromResources(Context c, int f, int t, int d, int y) { return fromResources(c, f, t, d, y); }

        /**
         * Adds one track per entry of the four parallel arrays; a feed entry adds the feed's
         * episodes. A feed that cannot be read makes build() return null. Stops early once
         * cancelled.
         */
        public B addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Each call runs from RUNNING to FINISHED, and repeated calls add to the same list.
            state = RUNNING;
            try {
                // files drives the loop; titles, descriptions or types shorter than files give
                // null entries. Once the builder is cancelled, the loop stops before the next
                // entry.
                for (int i = 0; files != null && i < files.length && !cancelled; i++) {
                    String file = files[i];
                    String title = at(titles, i);
                    String description = at(descriptions, i);
                    // Type from the token, else from the file (see trackTypeOf).
                    AudioItem.TrackType type = trackTypeOf(at(trackTypes, i), file);
                    if (type == AudioItem.TrackType.FEED) {
                        try {
                            // Blocks for the fetch and the parse, so at most one feed connection
                            // is open at a time.
                            addFeed(file, title);
                        } catch (IOException e) {
                            // An exception caused by cancel() disconnecting the feed is not a
                            // failure; build() still returns the tracks added so far.
                            if (!cancelled) {
                                e.printStackTrace();
                                failed = true;
                            }
                        }
                    } else {
                        // Plain entries carry only type, file, title and description; the other
                        // values are null and the duration is 0.
                        items.add(new AudioItem(type, file, title, description, null, null, null, null, null, 0));
                    }
                }
            } finally {
                // In finally, so an unchecked exception still leaves the builder FINISHED.
                state = FINISHED;
            }
            return self();
        }

        /**
         * Every name in this group calls addTracks with files, titles, descriptions and types in
         * that order.
         */
        public B withEntries(String[] f, String[] t, String[] d, String[] y) { return addTracks(f, t, d, y); }
        public B addItems(String[] f, String[] t, String[] d, String[] y) { return addTracks(f, t, d, y); }
        public B setTracks(String[] f, String[] t, String[] d, String[] y) { return addTracks(f, t, d, y); }
        public B expand(String[] f, String[] t, String[] d, String[] y) { return addTracks(f, t, d, y); }
        public B withTracks(String[] f, String[] t, String[] d, String[] y) { return addTracks(f, t, d, y); }
        public B build(String[] f, String[] t, String[] d, String[] y) { return addTracks(f, t, d, y); }
        public B setArrays(String[] f, String[] t, String[] d, String[] y) { return addTracks(f, t, d, y); }
        public B addTrackItems(String[] f, String[] t, String[] d, String[] y) { return addTracks(f, t, d, y); }
        public B setItems(String[] f, String[] t, String[] d, String[] y) { return addTracks(f, t, d, y); }
        public B withResources(String[] f, String[] t, String[] d, String[] y) { return addTracks(f, t, d, y); }
        public B addTracksFromResources(String[] f, String[] t, String[] d, String[] y) { return addTracks(f, t, d, y); }
        public B withItems(String[] f, String[] t, String[] d, String[] y) { return addTracks(f, t, d, y); }
        public B addEntries(String[] f, String[] t, String[] d, String[] y) { return addTracks(f, t, d, y); }
        public B setPatterns(String[] f, String[] t, String[] d, String[] y) { return addTracks(f, t, d, y); }
        public B setResources(String[] f, String[] t, String[] d, String[] y) { return addTracks(f, t, d, y); }

        private static String at(String[] values, int index) {
            // Null for a missing array or one shorter than files; for example, two titles for
            // three files leaves the third title null.
            return values != null && index < values.length ? values[index] : null;
        }

        /** Fetches an RSS 2.0 feed and adds each item that has an enclosure as a remote track. */
        private void addFeed(String feedUrl, String feedTitle) throws IOException {
            HttpURLConnection conn = (HttpURLConnection) new URL(feedUrl).openConnection();
            // 15 s to connect and 15 s for each read, so a stalled feed ends in an IOException
            // instead of blocking indefinitely.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            // Published before the cancelled check. A cancel() that ran earlier is caught by the
            // check, and one that runs after this line disconnects conn itself.
            connection = conn;
            try {
                if (cancelled) {
                    return;
                }
                // Any final status other than 200 throws, which addTracks turns into a failed
                // build.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + conn.getResponseCode() + " for " + feedUrl);
                }
                InputStream in = conn.getInputStream();
                try {
                    parseFeed(in, feedTitle);
                } catch (XmlPullParserException e) {
                    // Parse errors are wrapped so addTracks sees a single exception type.
                    throw new IOException(e);
                } finally {
                    in.close();
                }
            } finally {
                // Cleared before disconnecting so a later cancel() finds no connection; disconnect
                // runs on every path.
                connection = null;
                conn.disconnect();
            }
        }

        private void parseFeed(InputStream in, String feedTitle) throws XmlPullParserException, IOException {
            // With a null encoding in setInput, the parser works out the encoding from the
            // document.
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            String channelTitle = null;
            String channelAuthor = null;
            // Tells whether the parser is inside an item; channel-level title and author tags are
            // read while it is false.
            boolean inItem = false;
            String title = null, description = null, date = null, author = null, category = null, url = null;
            int duration = 0;
            // Stops early when cancelled; items finished so far stay in the list.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    // The parser processes namespaces: put a prefixed name (itunes:duration) back together.
                    String tag = parser.getPrefix() != null ? parser.getPrefix() + ":" + parser.getName() : parser.getName();
                    if ("item".equals(tag)) {
                        inItem = true;
                        // A new item resets every per-item value so nothing carries over from the
                        // previous one.
                        title = description = date = author = category = url = null;
                        duration = 0;
                    } else if ("enclosure".equals(tag)) {
                        if (inItem) {
                            // Only the url attribute is read; with several enclosures in one item,
                            // the last one wins.
                            url = parser.getAttributeValue(null, "url");
                        }
                    } else if ("title".equals(tag)) {
                        String text = parser.nextText();
                        if (inItem) {
                            title = text;
                        } else if (channelTitle == null) {
                            channelTitle = text;
                        }
                    } else if ("author".equals(tag) || "itunes:author".equals(tag) || "dc:creator".equals(tag)) {
                        String text = parser.nextText();
                        if (inItem) {
                            // Within an item, the first of author, itunes:author or dc:creator
                            // wins.
                            if (author == null) {
                                author = text;
                            }
                        } else if (channelAuthor == null) {
                            channelAuthor = text;
                        }
                    } else if (inItem && "description".equals(tag)) {
                        description = parser.nextText();
                    } else if (inItem && "pubDate".equals(tag)) {
                        date = parser.nextText();
                    } else if (inItem && "category".equals(tag)) {
                        category = parser.nextText();
                    } else if (inItem && "itunes:duration".equals(tag)) {
                        duration = parseDuration(parser.nextText());
                    }
                } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                    inItem = false;
                    // An item with no enclosure url adds nothing.
                    if (url != null && url.length() > 0) {
                        // The artist falls back to the channel author; the album falls back to the
                        // channel title, then to the entry's own title. The year is always null.
                        items.add(new AudioItem(AudioItem.TrackType.REMOTE, url.trim(), trim(title), trim(description),
                                trim(author != null ? author : channelAuthor), trim(channelTitle != null ? channelTitle : feedTitle),
                                null, trim(date), trim(category), duration));
                    }
                }
            }
        }

        private static String trim(String text) {
            return text != null ? text.trim() : null;
        }

        /** "1:02:03", "02:03" or "123" seconds; 0 when unreadable. */
        private static int parseDuration(String text) {
            // Each colon-separated part multiplies the total so far by 60: "1:02:03" gives (1 × 60
            // + 2) × 60 + 3 = 3723.
            int seconds = 0;
            try {
                for (String part : text.trim().split(":")) {
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                }
            } catch (NumberFormatException e) {
                // Any non-numeric part, or empty text, makes the whole value 0.
                return 0;
            }
            return seconds;
        }

        /**
         * Builds the playlist; its id is the first key the screen set (id, key, path ...), else the
         * name, the owner class or the folder. Null when a feed could not be read.
         */
        public Playlist build() {
            // Checked first, so one unreadable feed discards the whole playlist even if other
            // entries were added.
            if (failed) {
                return null;
            }
            Playlist playlist = new Playlist();
            // Uses getDeclaredFields of the base class only, so fields a subclass declares are not
            // copied.
            for (Field field : AbstractPlaylistBuilder.class.getDeclaredFields()) {
                if (!isHeaderField(field)) {
                    continue;
                }
                try {
                    Field target = Playlist.class.getField(field.getName());
                    // Copied only when the Playlist has a public, non-final field of exactly the
                    // same type, such as currentIndex or shuffleMode; a name whose type differs is
                    // skipped silently.
                    if (isHeaderField(target) && target.getType() == field.getType()) {
                        setFieldValue(target, playlist, fieldValue(field, this));
                    }
                } catch (NoSuchFieldException e) {
                    // a builder-only name (key, owner or detail class), used below
                }
            }
            // The owner class is the first set value of these ten names and the detail class the
            // first of the nine below; both feed the id fallback and deriveNames.
            String ownerClassFound = firstOf(ownerClassName, className, ownerName, ownerClass, creator,
                    activityClassName, handlerClassName, uniqueId, owner, ownerId);
            String detailClass = firstOf(detailActivityClassName, detailClassName, itemClassName, episodeClass,
                    episodeClassName, detailActivity, detailActivityClass, itemActivityClassName, onTapClassName);
            // Replaces the id copied above; for example, with id unset and key set, the key
            // becomes the id. If all fifteen are unset, the id is null.
            playlist.id = firstOf(id, key, path, uid, playlistId, storageKey, cacheKey, playlistKey, identifier,
                    assetPath, location, name, ownerClassFound, folder, detailClass);
            if (playlist.source == null) {
                playlist.source = firstSource(expandMode, sortMode, sortOrder, orderType, playlistSource, sourceType);
            }
            // Builder names that differ from the Playlist's are mapped by hand here.
            if (playlist.serverType == null) playlist.serverType = playlistServerType;
            if (playlist.subDir == null) playlist.subDir = playlistSubDir;
            playlist.items.addAll(items);
            playlist.deriveNames(ownerClassFound, detailClass);
            // currentIndex was already copied, so this only clamps it: 7 in a three-track list
            // becomes -1.
            playlist.setCurrentIndex(currentIndex);
            playlist.order = new int[0];
            // Under SHUFFLE each build() makes a fresh random order, led by the selected track if
            // there is one.
            if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        private static PlaylistSource firstSource(PlaylistSource... sources) {
            // The first non-null value wins; if all are null, source stays null.
            for (PlaylistSource value : sources) {
                if (value != null) {
                    return value;
                }
            }
            return null;
        }

        /**
         * These names build. expand() with no arguments builds, while expand with four arrays adds
         * tracks.
         */
        public Playlist playlist() { return build(); }
        public Playlist toPlaylist() { return build(); }
        public Playlist create() { return build(); }
        public Playlist expand() { return build(); }

        /** Stops adding tracks; an open feed connection is closed at once. Safe from any thread. */
        public void cancel() {
            cancelled = true;
            // Read once into a local, so a concurrent clear by addFeed can't make it null between
            // the check and disconnect().
            HttpURLConnection conn = connection;
            if (conn != null) {
                conn.disconnect();
            }
        }

        public void cancelRequest() {
            cancel();
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isCancelable() { return isCancelled(); }

        public boolean isPending() {
            // A builder cancelled before it started reports neither pending nor running.
            return state == PENDING && !cancelled;
        }

        /**
         * isStarted, isPreparing and isWaiting all return isPending.
         */
        public boolean isStarted() { return isPending(); }
        public boolean isPreparing() { return isPending(); }
        public boolean isWaiting() { return isPending(); }

        public boolean isRunning() {
            return state == RUNNING;
        }

        /**
         * All of these return isRunning.
         */
        public boolean isBuilding() { return isRunning(); }
        public boolean isExpanding() { return isRunning(); }
        public boolean isAddingTracks() { return isRunning(); }
        public boolean isActive() { return isRunning(); }
        public boolean isWorking() { return isRunning(); }
        public boolean isLoading() { return isRunning(); }
        public boolean isPaused() { return isRunning(); }

        public boolean isFinished() {
            return state == FINISHED;
        }

        public boolean isDone() { return isFinished(); }
    }

    public static class PlaylistBuilder extends AbstractPlaylistBuilder<PlaylistBuilder> {
        /**
         * The Context is ignored; this starts an empty builder like the base's no-argument
         * constructor. The other three builder classes work the same way.
         */
        public PlaylistBuilder(Context ctx) { super(); }
        public PlaylistBuilder(String id, String name) { super(id, name); }
        public PlaylistBuilder(String id, PlaylistSource source) { super(id, source); }
    }

    public static class PlaylistExpander extends AbstractPlaylistBuilder<PlaylistExpander> {
        public PlaylistExpander(Context ctx) { super(); }
        public PlaylistExpander(String id, String name) { super(id, name); }
        public PlaylistExpander(String id, PlaylistSource source) { super(id, source); }
    }

    public static class Builder extends AbstractPlaylistBuilder<Builder> {
        public Builder(Context ctx) { super(); }
        public Builder(String id, String name) { super(id, name); }
        public Builder(String id, PlaylistSource source) { super(id, source); }
    }

    public static class Expander extends AbstractPlaylistBuilder<Expander> {
        public Expander(Context ctx) { super(); }
        public Expander(String id, String name) { super(id, name); }
        public Expander(String id, PlaylistSource source) { super(id, source); }
    }

    // ---- loader ----

    /**
     * Reads and writes a playlist file in the app's files directory (e.g. "Audio483590_playlist.json"):
     * a JSON object with the time it was saved, the header fields, the play order and the tracks.
     * The open step reads the file and its saved time; the read step then makes the Playlist, so a
     * caller can drop a stale file before reading it. Another thread cancels by setting state to
     * CANCELLED. The other loader names (Loader, PlaylistFile, Serializer, Storage) are sub-types.
     */
    public static class PlaylistLoader {

        /**
         * Flow: PENDING, then LOADING or SAVING, then FINISHED or FAILED. CANCELLED is set from
         * outside by writing state, and begin, finish and fail never replace it.
         */
        public enum LoaderState {
            PENDING, LOADING, SAVING, FINISHED, FAILED, CANCELLED
        }

        /**
         * Re-exports only CANCELLED.
         */
        public interface State {
            LoaderState CANCELLED = LoaderState.CANCELLED;
        }

        /**
         * Public and volatile so another thread can cancel by assigning CANCELLED and status reads
         * see the change.
         */
        public volatile LoaderState state = LoaderState.PENDING;

        // When the opened file was saved (System.currentTimeMillis() at save time).
        public long timestamp, lastModified, savedTimeMillis, loadedAt, savedAtMillis, LAST_MODIFIED, savedTime,
                savedAt, startTime, nowLoaded, lastModifiedMillis, createdMillisecs, fileLastUpdateTime,
                savedTimestamp, fileTime, loadTime;

        /**
         * The playlist to save, given to the constructor, or the one made by getPlaylist.
         */
        private Playlist playlist;
        /**
         * Set only by a load that read a file and found its timestamp; getPlaylist builds from it.
         */
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Opens the named file and reads its saved time. A missing file throws
         * FileNotFoundException, an unreadable one IOException. When cancelled it returns
         * without reading.
         */
        public void load(Context ctx, String filename) throws IOException {
            // Returns without reading when already cancelled; otherwise state stays LOADING until
            // getPlaylist finishes it.
            if (!begin(LoaderState.LOADING)) {
                return;
            }
            try {
                InputStream in = ctx.openFileInput(filename);
                String text;
                try {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    // Reads 8 KB at a time and stops once cancelled; the whole file is held in
                    // memory before parsing.
                    for (int n; (n = in.read(buffer)) != -1 && state != LoaderState.CANCELLED; ) {
                        bytes.write(buffer, 0, n);
                    }
                    text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
                } finally {
                    in.close();
                }
                // A cancelled load leaves json unset, so getPlaylist then returns null.
                if (state == LoaderState.CANCELLED) {
                    return;
                }
                json = new JSONObject(text);
                // A missing or non-numeric timestamp is also a JSONException and is reported as
                // not a playlist file.
                setSavedTime(json.getLong("timestamp"));
            } catch (JSONException e) {
                fail();
                throw new IOException("Not a playlist file: " + filename, e);
            } catch (IOException e) {
                // A missing file's FileNotFoundException lands here as an IOException. State goes
                // to FAILED unless cancelled, and the exception is rethrown.
                fail();
                throw e;
            }
        }

        /**
         * Every name in this group is load(ctx, filename).
         */
        public void open(Context c, String f) throws IOException { load(c, f); }
        public void read(Context c, String f) throws IOException { load(c, f); }
        public void readFile(Context c, String f) throws IOException { load(c, f); }
        public void loadFile(Context c, String f) throws IOException { load(c, f); }
        public void begin(Context c, String f) throws IOException { load(c, f); }
        public void readHeader(Context c, String f) throws IOException { load(c, f); }
        public void prepare(Context c, String f) throws IOException { load(c, f); }
        public void fillFrom(Context c, String f) throws IOException { load(c, f); }
        public void readInfo(Context c, String f) throws IOException { load(c, f); }
        public void readFromFile(Context c, String f) throws IOException { load(c, f); }
        public void init(Context c, String f) throws IOException { load(c, f); }
        public void startLoad(Context c, String f) throws IOException { load(c, f); }

        /** Makes the Playlist from the opened file; null if nothing was opened. */
        public Playlist getPlaylist(Context ctx) throws IOException {
            // No successful load, or a cancelled one, gives null without touching state.
            if (json == null) {
                return null;
            }
            try {
                // ctx is not used; the playlist is made from the JSON already read.
                playlist = fromJson(json);
            } catch (JSONException e) {
                fail();
                throw new IOException("Not a playlist file", e);
            }
            // LOADING becomes FINISHED here, not in load().
            finish();
            return playlist;
        }

        /**
         * All of these return getPlaylist(ctx).
         */
        public Playlist createPlaylist(Context c) throws IOException { return getPlaylist(c); }
        public Playlist readPlaylist(Context c) throws IOException { return getPlaylist(c); }
        public Playlist read(Context c) throws IOException { return getPlaylist(c); }
        public Playlist toPlaylist(Context c) throws IOException { return getPlaylist(c); }
        public Playlist build(Context c) throws IOException { return getPlaylist(c); }
        public Playlist load(Context c) throws IOException { return getPlaylist(c); }
        public Playlist buildPlaylist(Context c) throws IOException { return getPlaylist(c); }
        public Playlist parse(Context c) throws IOException { return getPlaylist(c); }
        public Playlist create(Context c) throws IOException { return getPlaylist(c); }

        /** Writes the playlist given to the constructor, with the current time as its saved time. */
        public void save(Context ctx, String filename) throws IOException {
            // Checked before begin(), so a missing playlist throws while state stays as it was.
            if (playlist == null) {
                throw new IOException("No playlist to save");
            }
            if (!begin(LoaderState.SAVING)) {
                return;
            }
            try {
                // The same time is written into the file and kept in the timestamp fields.
                long now = System.currentTimeMillis();
                JSONObject object = toJson(playlist);
                object.put("timestamp", now);
                // MODE_PRIVATE replaces any earlier file of this name in the app's private files
                // directory.
                OutputStream out = ctx.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(object.toString().getBytes(StandardCharsets.UTF_8));
                } finally {
                    out.close();
                }
                // Set only after the write has closed without error.
                setSavedTime(now);
                finish();
            } catch (JSONException e) {
                fail();
                throw new IOException(e);
            } catch (IOException e) {
                fail();
                throw e;
            }
        }

        /**
         * Every name in this group is save(ctx, filename).
         */
        public void write(Context c, String f) throws IOException { save(c, f); }
        public void saveFile(Context c, String f) throws IOException { save(c, f); }
        public void writeFile(Context c, String f) throws IOException { save(c, f); }
        public void saveTo(Context c, String f) throws IOException { save(c, f); }
        public void writePlaylist(Context c, String f) throws IOException { save(c, f); }
        public void writeToFile(Context c, String f) throws IOException { save(c, f); }
        public void startSave(Context c, String f) throws IOException { save(c, f); }

        // Moves to a working state unless cancelled already.
        private synchronized boolean begin(LoaderState working) {
            // synchronized makes each check-and-set a single step among begin, finish and fail;
            // none of them overwrites CANCELLED.
            if (state == LoaderState.CANCELLED) {
                return false;
            }
            state = working;
            return true;
        }

        private synchronized void finish() {
            if (state != LoaderState.CANCELLED) {
                state = LoaderState.FINISHED;
            }
        }

        private synchronized void fail() {
            if (state != LoaderState.CANCELLED) {
                state = LoaderState.FAILED;
            }
        }

        /**
         * All sixteen names hold the same value.
         */
        private void setSavedTime(long millis) {
            timestamp = lastModified = savedTimeMillis = loadedAt = savedAtMillis = LAST_MODIFIED = savedTime
                    = savedAt = startTime = nowLoaded = lastModifiedMillis = createdMillisecs = fileLastUpdateTime
                    = savedTimestamp = fileTime = loadTime = millis;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject header = new JSONObject();
            // getFields lists only public fields; isHeaderField then drops static and final ones.
            for (Field field : Playlist.class.getFields()) {
                if (!isHeaderField(field)) {
                    continue;
                }
                Object value = fieldValue(field, playlist);
                if (value instanceof Enum) {
                    // Only enums declared inside Playlist (ShuffleMode, RepeatMode,
                    // PlaylistSource) are saved, by name. The AudioService.PlaybackState fields
                    // are skipped, so a playlist read back starts at their Stopped defaults.
                    if (field.getType().getDeclaringClass() == Playlist.class) {
                        header.put(field.getName(), ((Enum<?>) value).name());
                    }
                } else if (value != null) {
                    // Strings and the int currentIndex go in as they are; null fields are left
                    // out.
                    header.put(field.getName(), value);
                }
            }
            JSONArray order = new JSONArray();
            // The order is saved as it stands, so a reader gets the same shuffle.
            for (int index : playlist.order) {
                order.put(index);
            }
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject track = new JSONObject();
                // A track's type is required when reading; its other values are read back with
                // defaults.
                track.put("type", item.type.name());
                track.put("uri", item.uri);
                track.put("title", item.title);
                track.put("description", item.description);
                track.put("artist", item.artist);
                track.put("album", item.album);
                track.put("year", item.year);
                track.put("date", item.date);
                track.put("category", item.category);
                track.put("duration", item.duration);
                tracks.put(track);
            }
            JSONObject object = new JSONObject();
            object.put("header", header);
            object.put("order", order);
            object.put("tracks", tracks);
            return object;
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        private static Playlist fromJson(JSONObject object) throws JSONException {
            Playlist playlist = new Playlist();
            JSONObject header = object.getJSONObject("header");
            for (Field field : Playlist.class.getFields()) {
                // Fields missing from the header keep their initial values, such as shuffleMode
                // SEQUENTIAL and currentIndex -1.
                if (!isHeaderField(field) || !header.has(field.getName())) {
                    continue;
                }
                Class<?> type = field.getType();
                if (type == String.class) {
                    setFieldValue(field, playlist, header.getString(field.getName()));
                } else if (type == int.class) {
                    setFieldValue(field, playlist, header.getInt(field.getName()));
                } else if (type.isEnum()) {
                    setFieldValue(field, playlist, Enum.valueOf((Class) type, header.getString(field.getName())));
                }
            }
            // header, tracks and order must all be present, or a JSONException ends the read.
            JSONArray tracks = object.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                // Missing optional keys give null, and a missing duration gives 0.
                playlist.items.add(new AudioItem(AudioItem.TrackType.valueOf(track.getString("type")),
                        track.optString("uri", null), track.optString("title", null),
                        track.optString("description", null), track.optString("artist", null),
                        track.optString("album", null), track.optString("year", null),
                        track.optString("date", null), track.optString("category", null),
                        track.optInt("duration", 0)));
            }
            JSONArray order = object.getJSONArray("order");
            // Kept as saved; playOrder() uses it only if its length matches the track count.
            playlist.order = new int[order.length()];
            for (int i = 0; i < order.length(); i++) {
                playlist.order[i] = order.getInt(i);
            }
            // currentIndex is the same value, so no reshuffle happens and the saved order
            // survives; only an index out of range becomes -1.
            playlist.setCurrentIndex(playlist.currentIndex);
            return playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /**
         * All of these return isCancelled.
         */
        public boolean isAborted() { return isCancelled(); }
        public boolean isStopped() { return isCancelled(); }
        public boolean isPaused() { return isCancelled(); }
        public boolean isCancelling() { return isCancelled(); }
        public boolean isInterrupted() { return isCancelled(); }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        /**
         * All of these return isFailed.
         */
        public boolean hasFailed() { return isFailed(); }
        public boolean hasError() { return isFailed(); }
        public boolean isInvalid() { return isFailed(); }
        public boolean isErrored() { return isFailed(); }
        public boolean isTooLarge() { return isFailed(); }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        /**
         * True before and during a load or save; false after FINISHED, FAILED or CANCELLED.
         */
        public boolean isStarted() {
            return isPending() || isRunning();
        }

        public boolean isRunning() {
            return state == LoaderState.LOADING || state == LoaderState.SAVING;
        }

        /**
         * All of these return isRunning.
         */
        public boolean isActive() { return isRunning(); }
        public boolean isWorking() { return isRunning(); }
        public boolean isBusy() { return isRunning(); }
        public boolean isExpanding() { return isRunning(); }

        public boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        public boolean isReading() { return isLoading(); }

        public boolean isSaving() {
            return state == LoaderState.SAVING;
        }

        public boolean isWriting() { return isSaving(); }

        public boolean isFinished() {
            return state == LoaderState.FINISHED;
        }

        public boolean isDone() { return isFinished(); }
    }

    public static class Loader extends PlaylistLoader {
        /**
         * Loader, PlaylistFile, Serializer and Storage only pass their arguments on, so each
         * behaves as PlaylistLoader.
         */
        public Loader() { super(); }
        public Loader(Playlist playlist) { super(playlist); }
    }

    public static class PlaylistFile extends PlaylistLoader {
        public PlaylistFile() { super(); }
        public PlaylistFile(Playlist playlist) { super(playlist); }
    }

    public static class Serializer extends PlaylistLoader {
        public Serializer() { super(); }
        public Serializer(Playlist playlist) { super(playlist); }
    }

    public static class Storage extends PlaylistLoader {
        public Storage() { super(); }
        public Storage(Playlist playlist) { super(playlist); }
    }
}
