/*
 * Forwards two j_2 callbacks, E and v, to static ViewHost handlers, passing the host given at
 * construction and the incoming int.
 */
package app.platform;

import io.flutter.plugin.platform.j_2;

public class PlatformViewAdapter extends j_2 {
	public final ViewHost host;
	
	public PlatformViewAdapter(final ViewHost host) {
		super(host, 6);
		this.host = host;
	}

	@Override
	public final void E(final int key) {
		ViewHost.onPositionChanged(host, key);
	}

	@Override
	public final void v(final int key_code) {
		ViewHost.onStateChanged(host, key_code);
	}
	
}
