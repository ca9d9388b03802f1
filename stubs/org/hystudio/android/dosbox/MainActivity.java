/* Stand-in for DOSBox's emulator screen, an engine that is not rebuilt here: Home starts it to run the game. */
package org.hystudio.android.dosbox;

import android.app.Activity;

public class MainActivity extends Activity {
}
