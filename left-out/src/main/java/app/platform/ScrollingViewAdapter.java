/*
 * Adds forwarding of H's int and float arguments, with the stored host, to
 * ViewHost.onPositionScrolled.
 */
package app.platform;

public final class ScrollingViewAdapter extends PlatformViewAdapter {
	/**
	 * Holds the same instance as the inherited host field.
	 */
	public final ViewHost host;

	public ScrollingViewAdapter(final ViewHost host) {
		super(host);
		this.host = host;
	}

	@Override
	public final void H(final int dx, final float dy) {
		ViewHost.onPositionScrolled(host, dx, dy);
	}

}
