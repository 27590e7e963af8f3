package app.ixvelia;

import static app.ixvelia.Host.bubble;
import static app.ixvelia.Host.consent;
import static app.ixvelia.Host.dictate;
import static app.ixvelia.Host.notice;
import static app.ixvelia.Host.preferences;
import static app.ixvelia.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.view.View;

import java.util.List;

import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DictationServiceTest {
    private final TranscriptionServer server = new TranscriptionServer();
    private DictationService service;

    @Before
    public void setUp() throws Exception {
        server.start();
        Host.allowMicrophone(true);
        Host.speak(4_000);
    }

    @After
    public void tearDown() throws Exception {
        if (service != null) {
            service.onDestroy();
        }
        server.close();
    }

    private DictationService connectWithField() {
        service = Host.connect();
        Host.openField(service);
        return service;
    }

    @Test
    public void dictatesIntoTheOpenField() {
        preferences().edit().putString("dictionary", "Реплика Казань").commit();
        connectWithField();
        dictate(service).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !ShadowFieldConnection.committed.isEmpty());

        String text = ShadowFieldConnection.committed.get(0);
        assertTrue(text, text.startsWith("Речь ") && text.endsWith("словарь: Реплика Казань"));
        assertEquals("Текст передан редактору", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("Реплика Казань"), server.dictionaries);
        RecordedRequest request = server.requests.get(0);
        assertEquals("28", request.getHeader("Ixvelia-App-Version"));
        assertEquals("site", request.getHeader("Ixvelia-Install-Channel"));
        assertEquals("android", request.getHeader("Ixvelia-Platform"));
        assertEquals(preferences().getString("installation_id", null),
                request.getHeader("Ixvelia-Installation-Id"));
        assertEquals(server.audio.get(0).size(), preferences().getLong("audioBytes", 0));
        assertEquals(text, MainActivity.readHistory(preferences()).optString(0));
        assertEquals(1, preferences().getLong("count", 0));
        assertTrue(preferences().getLong("waitMillis", 0) > 0);
        assertTrue(DictationService.savedRecordings(service).isEmpty());
        assertEquals(0, service.getFilesDir().list().length);
    }
}
