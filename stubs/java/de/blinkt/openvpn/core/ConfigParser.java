// Stand-in for the OpenVPN engine's config parser (see VpnProfile): it reads `remote host [port]` and
// skips inline blocks such as <ca>...</ca>; a config without a remote or with an unclosed block is
// refused.
package de.blinkt.openvpn.core;

import de.blinkt.openvpn.VpnProfile;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

public class ConfigParser {
    private String[] remote;

    public static class ConfigParseError extends Exception {
        ConfigParseError(String message) {
            super(message);
        }
    }

    public void parseConfig(Reader reader) throws IOException, ConfigParseError {
        BufferedReader lines = new BufferedReader(reader);
        String block = null;
        for (String line; (line = lines.readLine()) != null; ) {
            line = line.trim();
            if (block != null) {
                if (line.equals("</" + block + ">")) block = null;
            } else if (line.matches("<[\\w-]+>")) {
                block = line.substring(1, line.length() - 1);
            } else if (!line.isEmpty() && !line.startsWith("#") && !line.startsWith(";")) {
                String[] words = line.split("\\s+");
                // Only the first remote is kept, and any protocol word after its port is dropped;
                // the OpenVPN engine makes a connection entry from every remote line.
                if (words[0].equals("remote") && words.length > 1 && remote == null) remote = words;
            }
        }
        if (block != null) throw new ConfigParseError("Unclosed <" + block + "> block");
    }

    public VpnProfile convertProfile() throws ConfigParseError {
        if (remote == null) throw new ConfigParseError("No remote in the config");
        VpnProfile profile = new VpnProfile();
        profile.mServerName = remote[1];
        if (remote.length > 2) profile.mServerPort = remote[2];
        return profile;
    }
}
