// Stand-in for the OpenVPN for Android library's de.blinkt.openvpn.core.ConfigParser: reads an
// OpenVPN config text (directives, inline <blocks>) and turns it into a VpnProfile.
package de.blinkt.openvpn.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import de.blinkt.openvpn.VpnProfile;

public class ConfigParser {

    public static class ConfigParseError extends Exception {
        public ConfigParseError(String msg) {
            super(msg);
        }
    }

    /** Each directive with the argument lists of all its occurrences, in file order. */
    private final Map<String, List<List<String>>> options = new LinkedHashMap<>();

    public void parseConfig(Reader reader) throws IOException, ConfigParseError {
        BufferedReader br = reader instanceof BufferedReader ? (BufferedReader) reader : new BufferedReader(reader);
        String line;
        int lineNo = 0;
        while ((line = br.readLine()) != null) {
            lineNo++;
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) {
                continue;
            }
            if (line.startsWith("<") && line.endsWith(">") && !line.startsWith("</")) {
                // Inline file: everything up to </tag> is the directive's one argument.
                String tag = line.substring(1, line.length() - 1);
                StringBuilder body = new StringBuilder();
                while (true) {
                    String inner = br.readLine();
                    if (inner == null) {
                        throw new ConfigParseError("No closing tag found for <" + tag + "> (line " + lineNo + ")");
                    }
                    if (inner.trim().equals("</" + tag + ">")) {
                        break;
                    }
                    body.append(inner).append('\n');
                }
                List<String> args = new ArrayList<>();
                args.add(tag);
                args.add(body.toString());
                add(args);
                continue;
            }
            add(split(line, lineNo));
        }
    }

    private void add(List<String> args) {
        List<List<String>> all = options.get(args.get(0));
        if (all == null) {
            all = new ArrayList<>();
            options.put(args.get(0), all);
        }
        all.add(args);
    }

    /** Splits a directive line on blanks; double quotes group words, a # or ; starts a comment. */
    private static List<String> split(String line, int lineNo) throws ConfigParseError {
        List<String> parts = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean quoted = false;
        boolean inWord = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (quoted) {
                if (c == '"') {
                    quoted = false;
                } else {
                    cur.append(c);
                }
            } else if (c == '"') {
                quoted = true;
                inWord = true;
            } else if (Character.isWhitespace(c)) {
                if (inWord) {
                    parts.add(cur.toString());
                    cur.setLength(0);
                    inWord = false;
                }
            } else if ((c == '#' || c == ';') && !inWord) {
                break;
            } else {
                cur.append(c);
                inWord = true;
            }
        }
        if (quoted) {
            throw new ConfigParseError("Unterminated quote (line " + lineNo + ")");
        }
        if (inWord) {
            parts.add(cur.toString());
        }
        return parts;
    }

    private List<String> last(String option) {
        List<List<String>> all = options.get(option);
        return all == null ? null : all.get(all.size() - 1);
    }

    /**
     * Only port, proto, remote and auth-user-pass reach the profile here; every other directive,
     * including inline <ca>, <cert> and <key> blocks, is parsed and then dropped, whereas the
     * library's convertProfile also carries certificates, keys and the other options it knows into
     * the VpnProfile.
     */
    public VpnProfile convertProfile() throws ConfigParseError {
        VpnProfile profile = new VpnProfile("converted Profile");
        int defaultPort = 1194;
        List<String> port = last("port");
        if (port != null && port.size() > 1) {
            defaultPort = parsePort(port.get(1));
        }
        boolean defaultUdp = true;
        List<String> proto = last("proto");
        if (proto != null && proto.size() > 1) {
            defaultUdp = isUdp(proto.get(1));
        }
        List<Connection> connections = new ArrayList<>();
        List<List<String>> remotes = options.get("remote");
        if (remotes != null) {
            for (List<String> remote : remotes) {
                if (remote.size() < 2) {
                    throw new ConfigParseError("remote has no server address");
                }
                Connection connection = new Connection();
                connection.mServerName = remote.get(1);
                connection.serverPort = remote.size() > 2 ? parsePort(remote.get(2)) : defaultPort;
                connection.useUdp = remote.size() > 3 ? isUdp(remote.get(3)) : defaultUdp;
                connections.add(connection);
            }
        }
        profile.mConnections = connections.toArray(new Connection[0]);
        profile.usesUserPass = options.containsKey("auth-user-pass");
        return profile;
    }

    private static int parsePort(String text) throws ConfigParseError {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            throw new ConfigParseError("Bad port: " + text);
        }
    }

    private static boolean isUdp(String proto) throws ConfigParseError {
        if (proto.startsWith("udp")) {
            return true;
        }
        if (proto.startsWith("tcp")) {
            return false;
        }
        throw new ConfigParseError("Unknown protocol: " + proto);
    }
}
