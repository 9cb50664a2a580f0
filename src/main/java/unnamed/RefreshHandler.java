/*
 * Dispatches messages by their what code. For 1 it turns scanning off only when the host has a
 * pending scan. For 2 it calls finishRefresh and then the browser's execPendingActions. Other
 * codes go to Handler's default handling.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;

class RefreshHandler extends Handler {
	final BrowserHost host;

	RefreshHandler(BrowserHost host) {
		this.host = host;
	}

	public void handleMessage(Message msg) {
		switch(msg.what) {
			default:
				super.handleMessage(msg);
				return;

			case 1: // '\001'
				if(host.pendingScan) {
					host.setScanning(false);
				}
				break;

			case 2: // '\002'
				host.finishRefresh();
				host.browser.execPendingActions();

				break;
		}
	}
}
