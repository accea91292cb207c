package com.ixvevex.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;

import com.ixvevex.asr.App;
import com.ixvevex.asr.AppSettings;
import com.ixvevex.asr.R;
import com.ixvevex.asr.importer.WiFiImportForegroundWorker;
import com.ixvevex.asr.importer.Work;
import com.ixvevex.asr.room.AppDatabase;
import com.ixvevex.asr.room.entities.Note;
import com.ixvevex.asr.room.entities.RecordingFile;
import com.ixvevex.asr.room.entities.RecordingTag;
import com.ixvevex.asr.room.repository.NoteRepository;
import com.ixvevex.asr.room.repository.RecordingRepository;
import com.ixvevex.asr.room.repository.RecordingTagRepository;
import com.ixvevex.asr.room.repository.TagRepository;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Wi-Fi transfer on this machine: the recordings' web server started from its screen, and the Wi-Fi import
 * worker of another device fetching from it. One app instance plays both devices: the importing side
 * downloads into a folder of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class WiFiTransferTest {

    private final Context context = App.getContext();
    private File served;
    private File imported;
    private int port;
    private ActivityController<WebServerActivity> screen;
    private byte[] talk;

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private RecordingFile addRecording(String name, byte[] content) throws IOException {
        File file = new File(served, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        RecordingFile recording = new RecordingFile.Builder(context, file).build();
        RecordingRepository.getInstance().insert(recording);
        return recording;
    }

    @Before
    public void setUp() throws Exception {
        served = new File(context.getFilesDir(), "Recordings");
        served.mkdirs();
        App.getAppSettings().saveSettingString(AppSettings.RECORDING_FOLDER, served.getAbsolutePath());
        talk = "RIFF talk".getBytes(StandardCharsets.US_ASCII);
        RecordingFile withNote = addRecording("talk one.wav", talk);
        addRecording("song.mp3", new byte[2048]);
        Note note = new Note();
        note.setText("intro");
        note.setPosition(1500);
        note.setRecordingId(withNote.getId());
        NoteRepository.getInstance().save(note);
        RecordingTag link = new RecordingTag();
        link.setRecordingId(withNote.getId());
        link.setTagId(TagRepository.getInstance().insert("work", "#FF0000"));
        RecordingTagRepository.getInstance().applyChanges(Collections.singletonList(link), Collections.emptyList());

        port = freePort();
        App.getAppSettings().saveSettingInt("WEB_SERVER_PORT", port);
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(context.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        screen = Robolectric.buildActivity(WebServerActivity.class).setup();
        for (ConnectivityManager.NetworkCallback callback : shadowOf(context.getSystemService(ConnectivityManager.class)).getNetworkCallbacks()) {
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }
        shadowOf(Looper.getMainLooper()).idle();

        imported = new File(context.getFilesDir(), "Imported");
        imported.mkdirs();
    }

    @After
    public void tearDown() {
        screen.destroy();
        AppDatabase.getInstance(context).clearAllTables();
    }

    private byte[] get(String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void aBrowserGetsThePageAndDownloadsAFile() throws IOException {
        assertEquals("Wi-Fi transfer", screen.get().getTitle().toString());
        assertEquals("http://127.0.0.1:" + port + " ", ((TextView) screen.get().findViewById(R.id.webserver_ip)).getText().toString());
        String page = new String(get("/"), StandardCharsets.UTF_8);
        assertTrue(page, page.contains("<a href=\"/talk%20one.wav\">talk one.wav</a>"));
        assertTrue(page, page.contains("<a href=\"/song.mp3\">song.mp3</a>"));
        assertArrayEquals(talk, get("/talk%20one.wav"));
    }

    private WorkInfo.State importFrom(int serverPort) throws Exception {
        // The importing device's recordings folder.
        App.getAppSettings().saveSettingString(AppSettings.RECORDING_FOLDER, imported.getAbsolutePath());
        Data input = new Data.Builder().putString("ip", "127.0.0.1").putInt("port", serverPort).build();
        return Work.run(context, new OneTimeWorkRequest.Builder(WiFiImportForegroundWorker.class).setInputData(input).build());
    }

    private List<RecordingFile> importedRows() {
        return RecordingRepository.getInstance().getAll().stream()
                .filter(row -> row.getFile().getParentFile().equals(imported)).collect(Collectors.toList());
    }

    @Test
    public void theWiFiImportBringsBothRecordingsWithNoteAndTagOnce() throws Exception {
        Work.init(context);
        assertEquals(WorkInfo.State.SUCCEEDED, importFrom(port));

        assertArrayEquals(talk, Files.readAllBytes(new File(imported, "talk one.wav").toPath()));
        assertEquals(2048, new File(imported, "song.mp3").length());
        List<RecordingFile> rows = importedRows();
        assertEquals(2, rows.size());
        RecordingFile copy = RecordingRepository.getInstance().findByPath(new File(imported, "talk one.wav").getAbsolutePath());
        assertEquals("intro", NoteRepository.getInstance().getNotes(copy.getId()).get(0).body);
        assertEquals(1500, NoteRepository.getInstance().getNotes(copy.getId()).get(0).position);
        assertEquals("work", RecordingTagRepository.getInstance().getTags(copy.getId()).get(0).getName());

        assertEquals(WorkInfo.State.SUCCEEDED, importFrom(port));
        assertEquals(2, importedRows().size());
    }

    @Test
    public void nothingListeningImportsNothing() throws Exception {
        Work.init(context);
        assertEquals(WorkInfo.State.SUCCEEDED, importFrom(freePort()));
        assertEquals(0, importedRows().size());
        assertEquals(0, imported.list().length);
    }
}
