package com.mimetro.app;

import java.net.URI;

final class TrustedUrls {
    // Accepts only HTTPS URLs on the default port, without user info, on the app's own site.
    static boolean isTrusted(String url) {
        try {
            URI uri = new URI(url);
            String host = uri.getHost();
            if ("https".equalsIgnoreCase(uri.getScheme()) && uri.getUserInfo() == null) {
                // getPort gives -1 when no port is written, so both forms of the default HTTPS
                // port pass.
                if (uri.getPort() == -1 || uri.getPort() == 443) {
                    return "lessons.example".equalsIgnoreCase(host) || "www.lessons.example".equalsIgnoreCase(host);
                }
                return false;
            }
            return false;
        } catch (Exception e) {
            // Null or malformed input ends here and is rejected instead of throwing.
            return false;
        }
    }
}
