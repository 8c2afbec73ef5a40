package com.jieli.audio.media_player;

import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;

import com.jieli.ac692x_case.common.utils.JL_MediaPlayerServiceManager;
import com.jieli.audio.media_player.proxy.MediaPlayerProxy2;
import com.jieli.host.HostMediaStore;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.LockSupport;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// JL_MediaPlayer's own API against http on 127.0.0.1, the proxy and its cache, the music database.
@RunWith(RobolectricTestRunner.class)
public class JL_MediaPlayerTest {
    private HttpServer server;
    private String base;
    private final List<String> upstream = Collections.synchronizedList(new ArrayList<>()); // "METHOD path range auth"
    private final List<String> played = Collections.synchronizedList(new ArrayList<>());   // what the host's player read
    private JL_MediaPlayer player;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; base is built from the bound address once the
        // server has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            String range = ex.getRequestHeaders().getFirst("Range");
            upstream.add(ex.getRequestMethod() + " " + path + " " + range + " " + ex.getRequestHeaders().getFirst("Authorization"));
            if (path.startsWith("/slow/")) LockSupport.parkNanos(500_000_000L); // a slow server
            // The playlist lists seg1.mp3 as a relative entry and seg2 as an absolute URL, so the
            // player must resolve both forms against /list/.
            byte[] body = path.endsWith(".m3u8")
                    ? ("#EXTM3U\n#EXTINF:1,\nseg1.mp3\n#EXTINF:1,\n" + base + "/list/seg2.mp3\n").getBytes()
                    : (path + " audio bytes").getBytes();
            // Every non-digit is stripped, so "bytes=3-" gives 3; this suits the open-ended ranges
            // the tests send.
            int start = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            if (start > 0) ex.getResponseHeaders().add("Content-Range", "bytes " + start + "-" + (body.length - 1) + "/" + body.length);
            ex.getResponseHeaders().add("ETag", "\"e1\"");
            // For "/auth.mp3 audio bytes", 21 bytes, a start of 3 sends status 206 with the last
            // 18 bytes.
            ex.sendResponseHeaders(start > 0 ? 206 : 200, body.length - start);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body, start, body.length - start);
            }
        });
        // A cached pool lets a request parked on /slow/ run beside other requests instead of
        // holding them up.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // the host's MediaPlayer reads an http source whole; a second per byte
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            // The source string is read by reflection from Robolectric's DataSource.
            String src = ReflectionHelpers.getField(ds, "dataSource");
            if (!src.startsWith("http")) return null;
            byte[] data = get(src, null, null);
            played.add(src + " -> " + new String(data));
            // One second per byte: "/song.mp3 audio bytes" is 21 bytes, giving the 21000 ms
            // asserted later.
            return new ShadowMediaPlayer.MediaInfo(data.length * 1000, 0);
        });
        idle(0); // the app binds the player service at start
        player = JL_MediaPlayerServiceManager.getInstance().getJl_mediaPlayer();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Blocking GET used by the media info provider and the tests; any failure becomes an
     * IllegalStateException so callers need no checked exceptions.
     */
    private static byte[] get(String url, String range, String auth) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            if (range != null) c.setRequestProperty("Range", range);
            if (auth != null) c.setRequestProperty("Authorization", auth);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void idle(long ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * The title is "Net " plus the id, which the history assertions match on.
     */
    private static Music net(long id, String url) {
        return new Music(id, "Net " + id, "album", 0, 0, "artist", url, null, 1);
    }

    /**
     * Polls real time for up to 100 * 20 ms = 2 s until played has n entries, then idles 100 ms so
     * callbacks posted to the main looper run; it returns quietly on timeout, leaving the next
     * assertion to fail.
     */
    private void waitPlayed(int n) throws InterruptedException {
        for (int i = 0; i < 100 && played.size() < n; i++) Thread.sleep(20);
        idle(100);
    }

    @Test
    public void playsAnHttpUrlAndAnM3u8Playlist() throws Exception {
        assertTrue(player.play(net(1, base + "/song.mp3")));
        idle(100);
        assertEquals(base + "/song.mp3 -> /song.mp3 audio bytes", played.get(0));
        assertTrue(player.isPlaying());
        assertEquals(21000, player.getDuration());

        assertTrue(player.play(base + "/list/list.m3u8"));
        waitPlayed(2);
        // Index 0 is the song.mp3 fetch, so index 1 is the playlist request, which the player
        // sends as a POST without Range or Authorization.
        assertEquals("POST /list/list.m3u8 null null", upstream.get(1));
        assertEquals(base + "/list/seg1.mp3 -> /list/seg1.mp3 audio bytes", played.get(1));
        assertTrue(player.isPlaying());
        // Idling the first segment's whole duration lets it complete so the player moves on to
        // seg2.
        idle(player.getDuration());
        waitPlayed(3);
        assertEquals(base + "/list/seg2.mp3 -> /list/seg2.mp3 audio bytes", played.get(2));
        assertTrue(player.isPlaying());
    }

    @Test
    public void proxyPlaysThenServesTheCachedFile() throws Exception {
        // The proxy's cache directory lives on external storage, which is checked after the loop.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        player.setOpenProxy(true);
        Music song = net(2, base + "/cached.mp3");
        // The first pass fetches upstream once and the second is served from the cache, so
        // upstream stays at one entry; in both passes the player reads a local proxy URL, not
        // base.
        for (int i = 1; i <= 2; i++) {
            assertTrue(player.play(song));
            idle(100);
            assertTrue(player.isPlaying());
            assertTrue(played.get(i - 1).matches("http://127\\.0\\.0\\.1:\\d+/\\w+ -> /cached.mp3 audio bytes"));
            assertEquals(1, upstream.size()); // the second play read the cache
        }
        File[] cache = new File(Environment.getExternalStorageDirectory(), "蓝牙音箱/MusicCache").listFiles();
        assertEquals(1, cache.length);
        // an uncached song: the player's Range and Authorization go upstream
        String proxied = new MediaPlayerProxy2.Builder().build().startProxyUrl(base + "/auth.mp3");
        // Range bytes=3- skips the first three bytes of "/auth.mp3 audio bytes".
        assertEquals("th.mp3 audio bytes", new String(get(proxied, "bytes=3-", "Basic dXNlcg==")));
        // Index 0 is the cached.mp3 fetch from the loop above.
        assertEquals("GET /auth.mp3 bytes=3- Basic dXNlcg==", upstream.get(1));
    }

    @Test
    public void keepsHistoryAndFavouritesInItsDatabase() throws Exception {
        Music one = net(3, base + "/one.mp3"), two = net(4, base + "/two.mp3");
        player.play(one);
        // Keeps the two plays apart in time so the newest-first history order is defined.
        Thread.sleep(5);
        player.play(two);
        idle(100);
        List<Music> history = player.findHistoryMusic(10);
        assertEquals(2, player.getHistoryCount());
        assertEquals("Net 4", history.get(0).getTitle()); // newest first
        assertEquals(base + "/one.mp3", history.get(1).getUrl());
        // The flag is set before inserting, and the matching history entry reports it too.
        one.setCollect(true);
        player.insertCollectMusic(one);
        assertEquals("Net 3", player.findCollectedMusic(10).get(0).getTitle());
        assertTrue(player.findCollectedMusic(10).get(0).isCollect());
        assertTrue(player.findHistoryMusic(10).get(1).isCollect());
        // Deleting the favourite also clears the flag on the history entry.
        player.deleteCollectedMusic(one);
        assertEquals(0, player.getCollectCount());
        assertFalse(player.findHistoryMusic(10).get(1).isCollect());
    }

    @Test
    public void aLocalSongAfterAPlaylistEndsWithoutItsSegments() throws Exception {
        HostMediaStore.install();
        // One local song of 3000 ms, set as the player's data in SEQUENCE mode.
        HostMediaStore.addSong(RuntimeEnvironment.getApplication(), "Alpha", "Ann", 3000);
        idle(0);
        player.setData(player.getPhoneMusicList());
        player.setPlayMode(JL_PlayMode.SEQUENCE);
        assertTrue(player.play(base + "/list/list.m3u8"));
        waitPlayed(1);
        // Index 0 of the data, the local song, replaces the playlist after its first segment was
        // read.
        assertTrue(player.play(0));
        // 3100 ms runs past the song's end; with one song in SEQUENCE the player stops instead of
        // returning to the playlist.
        idle(3100);
        assertEquals(1, played.size()); // the playlist's second segment stays unplayed
        assertFalse(player.isPlaying());
    }

    @Test
    public void aTrackChosenDuringASlowPlaylistKeepsPlaying() throws Exception {
        // The slow playlist's request is parked for 500 ms, so the second choice is made before it
        // answers.
        assertTrue(player.play(net(5, base + "/slow/list.m3u8")));
        assertTrue(player.play(net(6, base + "/list/list.m3u8")));
        waitPlayed(2);
        assertEquals(Collections.singletonList(base + "/list/seg1.mp3 -> /list/seg1.mp3 audio bytes"), played);
        // One POST to /list/, and only seg1 of the chosen playlist played, so the slow playlist
        // started nothing when it finally answered.
        assertEquals(1, upstream.stream().filter(s -> s.startsWith("POST /list/")).count());
        played.clear();
        // The same race with a plain song chosen after the slow playlist.
        assertTrue(player.play(net(5, base + "/slow/list.m3u8")));
        assertTrue(player.play(net(1, base + "/song.mp3")));
        waitPlayed(2);
        assertEquals(Collections.singletonList(base + "/song.mp3 -> /song.mp3 audio bytes"), played);
        assertTrue(player.isPlaying());
    }

    @Test
    public void theHeadsetsOneButtonPausesAndPlays() throws Exception {
        assertTrue(player.play(net(1, base + "/song.mp3")));
        idle(100);
        // HEADSETHOOK comes first and must pause, then MEDIA_PLAY_PAUSE must resume, which is the
        // order the assertion below encodes.
        for (int key : new int[]{KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE}) {
            Intent press = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, key));
            RuntimeEnvironment.getApplication().sendBroadcast(press);
            idle(100);
            assertEquals(key == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, player.isPlaying());
        }
    }
}
