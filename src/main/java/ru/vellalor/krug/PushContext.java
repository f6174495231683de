/*
 * Stores the foreground state and the open conversation that MessageNotifications checks, and
 * reduces pushed paths to a fixed route.
 */
package ru.vellalor.krug;

import android.net.Uri;

final class PushContext {
    static volatile boolean foreground;
    static volatile String conversation = "";
    static String route(String path) {
        if (path == null || path.length() > 2048) return "";
        Uri uri = Uri.parse(path);
        // Only relative /mail paths pass, and group wins over peer; for example, /mail?peer=a b
        // becomes /mail?box=personal&peer=a%20b.
        if (uri.isAbsolute() || uri.getAuthority() != null || !"/mail".equals(uri.getPath())) return "";
        String group = uri.getQueryParameter("group");
        String peer = uri.getQueryParameter("peer");
        if (group != null && !group.isEmpty()) return "/mail?tab=groups&group=" + Uri.encode(group);
        if (peer != null && !peer.isEmpty()) return "/mail?box=personal&peer=" + Uri.encode(peer);
        return "";
    }
}
