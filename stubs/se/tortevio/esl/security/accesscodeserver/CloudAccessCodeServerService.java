// Stand-in for the access code server, a remote server this build cannot reach (see README).
package se.tortevio.esl.security.accesscodeserver;

import org.springframework.stereotype.Service;

/**
 * The cloud access code server (security level 2); a stand-in, see UnavailableAccessCodeServer.
 */
@Service("CloudAccessCodeServerService")
public class CloudAccessCodeServerService extends UnavailableAccessCodeServer {

    public CloudAccessCodeServerService() {
        super("Cloud");
    }
}
