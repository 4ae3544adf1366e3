package recursive.atlantusnetwork.session;

/**
 * The session that ProxyHelper holds while a proxy connection is set up. Nothing reads a member
 * of it yet, so it holds none.
 */
public final class ProxySession {
}
