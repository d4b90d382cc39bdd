package MILE;

// Hands the operator's address to the phone.
final class UrlValidator {
    /**
     * True when the phone took the request, false when it refused it or threw.
     */
    static final boolean check(String url) {
        try {
            MILEENTRY.instance.platformRequest(url);
            return true;
        } catch(Exception e) {
            return false;
        }
    }
}
