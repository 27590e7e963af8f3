package app.ixvelia;

import android.view.inputmethod.TextAttribute;

import com.android.internal.inputmethod.RemoteAccessibilityInputConnection;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowRemoteAccessibilityInputConnection;

/**
 * The open field's side of the connection. Robolectric's own shadow refuses a null TextAttribute,
 * which Android takes and the service passes, so this one records the committed text itself.
 */
@Implements(value = RemoteAccessibilityInputConnection.class, isInAndroidSdk = false)
public class ShadowFieldConnection extends ShadowRemoteAccessibilityInputConnection {
    /** What the field received; the tests clear it, as Robolectric resets only its own shadows. */
    static final List<String> committed = new ArrayList<>();

    @Implementation
    @Override
    protected void commitText(CharSequence text, int newCursorPosition, TextAttribute attribute) {
        // Only the text is kept. The cursor position and the attribute, which may be null, are
        // ignored, and a null text would throw here.
        committed.add(text.toString());
    }
}
