/*
 * Runs the register-face flow end to end: a face is shown until the Add button appears, the dialog
 * fields are filled and Save is pressed, and the upload goes over HTTP to RiderApiServer. That
 * server writes the image into a temporary folder, named by the rider id plus .png. Each test
 * starts its own server on the port of the sdhs.api.url system property, and stopServer shuts it
 * after every test, so a test that starts none finds nothing listening. The last test checks the
 * route and name tables in StaticClasses.APIs without any network.
 */
package ralleren.ivohelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import riderapi.RiderApiServer;

/** Jobs 5 and 8: register a face for a rider through the rider API, and the API routes. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraHost.ShadowCameraImageReader.class)
public class RegisterTest {
    private HttpServer server;

    /** Starts the rider API stand-in where sdhs.api.url points, storing images in folder. */
    private void startServer(File folder) throws Exception {
        // Only the port is taken from the base URL, so the app's requests to that URL reach this
        // server.
        server = RiderApiServer.start(URI.create(System.getProperty("sdhs.api.url")).getPort(), folder);
    }

    @After
    public void stopServer() {
        if (server != null) {
            // Delay 0 stops the server at once, freeing the port for the next test.
            server.stop(0);
        }
    }

    /** Shows a face to the camera until Add comes up, clicks it and returns the dialog. */
    private static Dialog openAddDialog() throws Exception {
        MainActivity activity = CameraHost.start();
        // Two frames of the same face are needed before Add becomes visible, as FaceTest shows;
        // the click then opens the dialog.
        CameraHost.deliverFrame(activity, FaceTest.picture(true));
        CameraHost.deliverFrame(activity, FaceTest.picture(true));
        activity.binding.btnAdd.performClick();
        return ShadowDialog.getLatestDialog();
    }

    private static void save(Dialog dialog, String name, String riderId) {
        ((EditText) dialog.findViewById(R.id.et_face_name)).setText(name);
        ((EditText) dialog.findViewById(R.id.et_rider_id)).setText(riderId);
        dialog.findViewById(R.id.btnSave).performClick();
    }

    private static String nextToast() {
        // The answer toast comes once the upload finishes, so this polls until any toast exists
        // instead of reading it straight away.
        CameraHost.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void savesTheFaceOnTheRiderApiAndShowsItsAnswer() throws Exception {
        File folder = Files.createTempDirectory("riders").toFile();
        startServer(folder);
        Dialog dialog = openAddDialog();
        save(dialog, "Jane Doe", "42");
        assertFalse(dialog.isShowing());
        assertEquals("Face image registered for rider 42", nextToast());
        // The server names the file after the rider id; the stored face has the width
        // TF_FACE_INPUT_160.
        Bitmap stored = BitmapFactory.decodeFile(new File(folder, "42.png").getPath());
        assertEquals(MainActivity.TF_FACE_INPUT_160, stored.getWidth());
    }

    @Test
    public void asksForTheRiderIdSendsNothingWithoutANameAndCancels() throws Exception {
        File folder = Files.createTempDirectory("riders").toFile();
        startServer(folder);
        Dialog dialog = openAddDialog();
        save(dialog, "", "42");
        // Idling first lets any toast posted to the main looper show; with an empty name none
        // appears.
        CameraHost.idleMain();
        assertNull(ShadowToast.getTextOfLatestToast());
        save(dialog, "Jane Doe", "");
        assertEquals("Enter Rider ID", ShadowToast.getTextOfLatestToast());
        // A missing rider id leaves the dialog open for correction.
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btnCancel).performClick();
        assertFalse(dialog.isShowing());
        // No attempt in this test reached the server's folder.
        assertEquals(0, folder.list().length);
    }

    @Test
    public void showsTheRefusalOfTheServer() throws Exception {
        // A folder that does not exist makes the server fail to store the image, and its refusal
        // text follows the prefix.
        startServer(new File("target/no-such-folder"));
        save(openAddDialog(), "Jane Doe", "42");
        assertTrue(nextToast().startsWith("Uploading Rider Response: The face image of rider 42 could not be stored"));
    }

    @Test
    public void showsAnErrorWithoutAServer() throws Exception {
        // No server was started, so the request cannot connect and the error path toasts instead.
        save(openAddDialog(), "Jane Doe", "42");
        assertTrue(nextToast().startsWith("Error in Uploading Rider Data: "));
    }

    @Test
    public void mapsApiCodesToRoutesAndNames() {
        String base = System.getProperty("sdhs.api.url");
        assertEquals(base + "/Common/SDHandshake/", StaticClasses.APIs.GetURIFor(StaticClasses.APIs.POST_HANDSHAKE));
        assertEquals(base + "/Account/RegisterRiderFaceImage",
                StaticClasses.APIs.GetURIFor(StaticClasses.APIs.REGISTER_RIDER_FACE_IMAGE));
        assertEquals(base, StaticClasses.APIs.GetURIFor(StaticClasses.APIs.GETCUSTOMERRIDES));
        try {
            // A base without scheme or /api gets both.
            ReflectionHelpers.setStaticField(StaticClasses.class, "SDHS_API_URL", "rider.example");
            assertEquals("https://rider.example/api/Common/SDRegister/",
                    StaticClasses.APIs.GetURIFor(StaticClasses.APIs.POST_REGISTER));
        } finally {
            ReflectionHelpers.setStaticField(StaticClasses.class, "SDHS_API_URL", base);
        }

        // Response names match regardless of letter case; anything unknown maps to ERROR.
        assertEquals(StaticClasses.APIs.REGISTER_RIDER_FACE_IMAGE,
                StaticClasses.APIs.GetApiCalled("registerriderfaceimageresponse"));
        assertEquals(StaticClasses.APIs.POST_HANDSHAKE, StaticClasses.APIs.GetApiCalled("SDHandshakeResponse"));
        assertEquals(StaticClasses.APIs.ERROR, StaticClasses.APIs.GetApiCalled("Other"));
        assertEquals("SDRegister", StaticClasses.APIs.getApiName(StaticClasses.APIs.POST_REGISTER));
        assertEquals("http://", StaticClasses.APIs.getApiName(StaticClasses.APIs.GETCUSTOMERRIDES));
    }
}
