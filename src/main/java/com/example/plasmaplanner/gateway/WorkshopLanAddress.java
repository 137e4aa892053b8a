/*
 * Finds the IPv4 LAN address the machine should host on. detect() gathers private IPv4 addresses
 * from interfaces that are up, not loopback, and pass isWorkshopInterface's name filters. choose()
 * keeps the preferred address if it is still present, otherwise the first one found.
 */
package com.example.plasmaplanner.gateway;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

public final class WorkshopLanAddress {
    private WorkshopLanAddress() {}

    public static String detect(String preferred) throws SocketException {
        List<String> candidates = new ArrayList<>();
        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
        // getNetworkInterfaces can return null when no interfaces are found, which leaves the
        // candidate list empty.
        while (interfaces != null && interfaces.hasMoreElements()) {
            NetworkInterface networkInterface = interfaces.nextElement();
            if (!networkInterface.isUp() || networkInterface.isLoopback()
                    || !isWorkshopInterface(networkInterface.getName(),
                    networkInterface.getDisplayName(), networkInterface.isVirtual())) continue;
            Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
            while (addresses.hasMoreElements()) {
                InetAddress address = addresses.nextElement();
                // Site-local IPv4 covers 10/8, 172.16/12 and 192.168/16.
                if (address instanceof Inet4Address && address.isSiteLocalAddress()) {
                    candidates.add(address.getHostAddress());
                }
            }
        }
        return choose(candidates, preferred);
    }

    /** Filters common VPN, virtual machine and container interfaces. */
    static boolean isWorkshopInterface(String name, String displayName, boolean virtual) {
        // Java reports sub-interfaces as virtual, and these are excluded outright.
        if (virtual) return false;
        String lowerName = name == null ? "" : name.toLowerCase(Locale.ROOT);
        // Prefixes match the lowercased name, e.g. "tun0" and "wg1" are rejected. "utun" is listed
        // before "tun" because "tun" alone would not match it.
        for (String prefix : List.of("docker", "veth", "utun", "tun", "tap", "vmnet", "vbox", "wg", "tailscale", "zt")) {
            if (lowerName.startsWith(prefix)) return false;
        }
        String label = displayName == null ? "" : displayName.toLowerCase(Locale.ROOT);
        // Display names are matched by substring, so any label containing "vpn" or "tunnel" is
        // skipped.
        for (String marker : List.of("vmware", "virtualbox", "hyper-v", "vethernet", "wireguard",
                "wintun", "tap-windows", "tailscale", "zerotier", "vpn", "tunnel", "loopback")) {
            if (label.contains(marker)) return false;
        }
        return true;
    }

    static String choose(List<String> candidates, String preferred) {
        // A saved preference is kept only when it is still among the candidates. Otherwise the
        // first address in enumeration order is used.
        if (preferred != null && candidates.contains(preferred)) return preferred;
        if (candidates.isEmpty()) {
            // Reached only when no candidate was found.
            throw new IllegalStateException("Connect this PC to the workshop Wi-Fi or Ethernet network to start LAN hosting.");
        }
        return candidates.get(0);
    }
}
