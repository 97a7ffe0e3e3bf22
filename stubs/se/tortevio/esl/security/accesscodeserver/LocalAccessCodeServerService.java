// Stand-in for the access code server, a remote server this build cannot reach (see README).
package se.tortevio.esl.security.accesscodeserver;

import org.springframework.stereotype.Service;

/**
 * The in-store access code server (security level 1); a stand-in, see
 * UnavailableAccessCodeServer.
 */
@Service("LocalAccessCodeServerService")
public class LocalAccessCodeServerService extends UnavailableAccessCodeServer {

    public LocalAccessCodeServerService() {
        super("Local");
    }
}
