/*
 * Checks two helpers under Robolectric without any screen. One DownloadInfo goes through four
 * DownloadBroadcastSender calls, and the broadcasts the shadow application recorded are then
 * checked against their actions and extras. DownloadHelper is checked for the service action it
 * builds and for how it maps error codes to string resources.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.pauloq.translate.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PublicCallsTest {

    @Test
    public void senderBroadcastsEachStateWithItsActionAndExtras() {
        Application app = RuntimeEnvironment.getApplication();
        DownloadBroadcastSender sender = new DownloadBroadcastSender(app);
        DownloadInfo info = new DownloadInfo();
        info.setId(7);
        info.setUrl("http://h/a");
        info.setStatus(5);
        info.setErrorCode(801815);
        info.setCurrentLength(30);
        info.setTotalLength(100);
        info.setRange(10);

        sender.sendError(info);
        sender.sendRemoved(info);
        // The second argument comes back as the id extra, and this broadcast carries no url extra.
        sender.sendErrorCode(801701, 8);
        sender.sendAllRemoved();

        // Broadcasts are recorded in send order, so each index matches one call above, and a size
        // of 4 shows that each call sent exactly one.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(4, sent.size());
        Intent error = sent.get(0);
        assertEquals("com.example.translatecom.iflytek.yd.download.error", error.getAction());
        assertEquals(7, error.getLongExtra("id", -1));
        assertEquals(801815, error.getIntExtra("error_code", -1));
        assertEquals(30, error.getLongExtra("current_length", -1));
        assertEquals(10, error.getLongExtra("range", -1));
        assertEquals("com.example.translatecom.iflytek.yd.download.removed", sent.get(1).getAction());
        // The removed broadcast has no status extra, although the info carries status 5.
        assertFalse(sent.get(1).hasExtra("status"));
        assertEquals(8, sent.get(2).getLongExtra("id", -1));
        assertFalse(sent.get(2).hasExtra("url"));
        assertEquals("com.example.translatecom.iflytek.yd.download.allremoved", sent.get(3).getAction());
    }

    @Test
    public void helperNamesServiceActionAndMapsErrorCodes() {
        assertEquals("a.b.download.handler_service", DownloadHelper.getServiceAction("a.b"));
        assertEquals(R.string.http_error_bad_request, DownloadHelper.getErrorStringRes(801701));
        assertEquals(R.string.http_error_file_write_exception, DownloadHelper.getErrorStringRes(801815));
        // 42 is not a mapped code, so the unknown-error resource is expected.
        assertEquals(R.string.http_error_unknown, DownloadHelper.getErrorStringRes(42));
        // Resolves the id through the app's resources, so the default string text is checked as
        // well as the id.
        assertEquals("请求失败", RuntimeEnvironment.getApplication().getString(DownloadHelper.getErrorStringRes(801701)));
    }
}
