package app.ixvelia;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as its host does (README: mvn test -Dtest=StartApp): the stand-in server runs,
 * the service is connected, the launcher opens, and its main screen goes to
 * target/main-screen.png. Not one of the tests: surefire's default names leave it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        try (TranscriptionServer server = new TranscriptionServer().start()) {
            DictationService service = Host.connect();
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            View screen = activity.getWindow().getDecorView();
            // The decor view has a size only after setup() has laid it out. A zero width or height
            // would make createBitmap throw.
            Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
                    Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(picture));
            try (FileOutputStream file = new FileOutputStream("target/main-screen.png")) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, file);
            }
            // The service is destroyed inside the try, so it stops while the server still runs.
            // The server shuts down only when the try closes it afterwards.
            service.onDestroy();
        }
    }
}
