/*
 * Stand-in for the native core's side of App.pOnSendAsyncCommand (libcontrols is not in this
 * repository): it logs the target and the command under the core stand-in's tag.
 */
package nativecore;

import com.mx32.main.ucmobile.App;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(App.class)
public class ShadowApp extends ShadowActivity {
    @Implementation
    public void pOnSendAsyncCommand(String target, String command, int payload) {
        ShadowControls.event("pOnSendAsyncCommand", target, command, payload);
    }
}
