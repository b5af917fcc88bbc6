/*
 * On every broadcast it receives, calls PollService.schedule, which registers the periodic poll
 * job only when none is already pending.
 */
package th.go.solsarix.rpst;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Re-creates the background poll job after a device reboot. */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        PollService.schedule(context);
    }
}
