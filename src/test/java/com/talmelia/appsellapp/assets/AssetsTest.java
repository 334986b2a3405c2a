/*
 * Robolectric tests cover three kinds of asset handling: AssetsDownloader fetching the test image
 * served by StandInServer, InternalAssets giving bundled drawables and raw streams, and
 * TalmeliaApplication resolving resource ids from names. downloadTestImage runs one download
 * against a chosen data folder. It collects the finished and error callbacks in a list and waits
 * until something arrives, so the outcome shows which callback fired and with what text.
 */
package com.talmelia.appsellapp.assets;

import android.content.Context;
import android.widget.ImageView;

import com.talmelia.appsellapp.AppHost;
import com.talmelia.appsellapp.R;
import com.talmelia.appsellapp.TalmeliaApplication;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The test image download, bundled assets and resource look-ups by name.
 */
@RunWith(RobolectricTestRunner.class)
public class AssetsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Robolectric's application context gives the files directory and resources used by every test
     * here.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void testImageIsSavedThenFinishedOrTheErrorReported() throws Exception {
        AppHost.newProcess();
        assertEquals(List.of("finished"), downloadTestImage(StandInServer.DATA));
        File saved = new File(app.getFilesDir(), "testimage.png");
        // Matching the length of the mdpi file under the served data shows that the whole image
        // was written to files/testimage.png.
        assertEquals(new File(StandInServer.DATA, "assets.example/test/android/mdpi-testimage.png").length(), saved.length());

        // The file is deleted first so that the later check proves the failed download wrote
        // nothing.
        assertTrue(saved.delete());
        // An empty new folder serves nothing, so only the error callback fires, with this message
        // and no finished.
        assertEquals(List.of("Unable to download test file"), downloadTestImage(folder.newFolder()));
        assertTrue(!saved.exists());
    }

    @Test
    public void bundledAssetsGiveDrawablesByFileNameAndRawPlists() throws Exception {
        InternalAssets assets = InternalAssets.getInstance();
        assertNotNull(assets.getImage("splash_screen.png", app));
        ImageView view = new ImageView(app);
        // setImageViewImage accepts the name without its extension and setImageViewBackground
        // accepts it with one; both must resolve to the same drawable resource.
        assets.setImageViewImage(view, "splash_screen", app);
        assertEquals(R.drawable.splash_screen, shadowOf(view.getDrawable()).getCreatedFromResId());
        assets.setImageViewBackground(view, "splash_screen.png", app);
        assertEquals(R.drawable.splash_screen, shadowOf(view.getBackground()).getCreatedFromResId());

        // getPlist opens a raw resource by file name even for an mp3; try-with-resources closes
        // the stream.
        try (InputStream raw = assets.getPlist("chime.mp3", app)) {
            assertTrue(raw.read() >= 0);
        }
        try {
            // A name with no raw resource throws AssetsException, whose message is "Not found: "
            // followed by the name.
            assets.getPlist("app_configurations", app);
            fail();
        } catch (AssetsException e) {
            assertEquals("Not found: app_configurations", e.getMessage());
        }
    }

    @Test
    public void resourceLookUpsByNameCutTheExtensionWhereTheyShould() {
        assertEquals(R.drawable.splash_screen, TalmeliaApplication.getDrawable("splash_screen.png", app));
        // getDrawable drops the extension, so splash_screen.png and splash_screen both resolve.
        assertEquals(R.drawable.splash_screen, TalmeliaApplication.getDrawable("splash_screen", app));
        assertEquals(R.raw.chime, TalmeliaApplication.getRawResourceId("chime.mp3", app));
        assertEquals(R.string.app_name, TalmeliaApplication.getStringResourceId("app_name", app));
        // String look-ups keep the name whole, so app_name.txt finds nothing and gives 0.
        assertEquals(0, TalmeliaApplication.getStringResourceId("app_name.txt", app));
        // Unknown names give 0 rather than throwing.
        assertEquals(0, TalmeliaApplication.getDrawable("push_icon", app));
        assertEquals(0, TalmeliaApplication.getRawResourceId("trumpet", app));
    }

    private List<String> downloadTestImage(File data) throws Exception {
        StandInServer server = new StandInServer(data).start(0);
        List<String> outcome = new ArrayList<>();
        new AssetsDownloader(app, () -> outcome.add("finished"), outcome::add, "http://assets.example/v1").startTest();
        // If no callback arrives within 10000 ms, the server is still stopped and the returned
        // list is empty, which fails the equality checks above.
        AppHost.runUntil(() -> !outcome.isEmpty(), 10000);
        server.stop();
        return outcome;
    }
}
