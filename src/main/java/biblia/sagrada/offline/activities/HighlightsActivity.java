package biblia.sagrada.offline.activities;

import android.app.Activity;

/** Stand-in: a screen of the larger program that the settings screen only starts; its content is not part of this project. */
public class HighlightsActivity extends Activity {
}
