// Stand-in for a poster, a display device that the server reaches over SSH, SCP and SFTP (see README).
package se.tortevio.stubs.poster;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Collections;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.scp.server.ScpCommandFactory;
import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

/**
 * Stand-in for a poster: an SSH server on port 22 of the given address that accepts the given user
 * and password. It runs no command: each one is printed, appended to commands.log in the folder
 * and answered with success. The folder stands for the poster's root: files copied by SCP (scp -t)
 * or SFTP land under it, e.g. /tmp/interfaces in FOLDER/tmp/interfaces.
 *
 * Usage: Poster ADDRESS USER PASSWORD FOLDER
 */
public class Poster {

    public static void main(String[] args) throws Exception {
        start(args[0], args[1], args[2], Paths.get(args[3]));
        System.out.println("Poster stand-in on " + args[0] + ":22, folder " + args[3]);
        Thread.currentThread().join();
    }

    public static SshServer start(String address, String user, String password, Path folder) throws IOException {
        Path root = folder.toAbsolutePath();
        Files.createDirectories(root.resolve("tmp"));
        ScpCommandFactory scp = new ScpCommandFactory();
        SshServer server = SshServer.setUpDefaultServer();
        server.setHost(address);
        server.setPort(22);
        // With no file given, the host key is generated anew in memory at each start, unlike a
        // device's fixed key. A client that remembers the key therefore sees it change after a
        // restart.
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        server.setPasswordAuthenticator((name, secret, session) -> user.equals(name) && password.equals(secret));
        server.setFileSystemFactory(new VirtualFileSystemFactory(root));
        server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        server.setCommandFactory((channel, command) -> {
            System.out.println("Command: " + command);
            Files.write(root.resolve("commands.log"), (command + "\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            return command.startsWith("scp ") ? scp.createCommand(channel, command) : new Success(command.startsWith("sudo -S "));
        });
        server.start();
        return server;
    }

    /**
     * Ends with exit status 0. For sudo -S it first reads the password line from its input, as
     * sudo does.
     */
    private static class Success implements Command {

        private final boolean readsPassword;
        private InputStream in;
        private ExitCallback exit;

        Success(boolean readsPassword) {
            this.readsPassword = readsPassword;
        }

        @Override
        public void start(ChannelSession channel, Environment env) {
            new Thread(() -> {
                try {
                    int c = 0;
                    while (readsPassword && c != '\n' && c != -1) {
                        c = in.read();
                    }
                } catch (IOException e) {
                    // the client is gone: nothing is left to answer
                }
                exit.onExit(0);
            }, "PosterCommand").start();
        }

        @Override
        public void setInputStream(InputStream in) {
            this.in = in;
        }

        @Override
        public void setOutputStream(OutputStream out) {
        }

        @Override
        public void setErrorStream(OutputStream err) {
        }

        @Override
        public void setExitCallback(ExitCallback exit) {
            this.exit = exit;
        }

        @Override
        public void destroy(ChannelSession channel) {
        }
    }
}
