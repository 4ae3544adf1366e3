/*
 * A static-only holder whose log method sends each line unchanged to standard output; nothing
 * creates instances.
 */
package recursive.atlantusnetwork.log;

/**
 * The connection log: status lines in HTML, as the proxy code writes them.
 */
public final class HtmlLogger {
    private HtmlLogger() {
    }

    /**
     * Prints one log line, as given, to standard output.
     */
    public static void log(final String html) {
        System.out.println(html);
    }
}
