package se.tortevio.autotest;

/**
 * The service that the public services hand to automated tests of a running server.
 */
public interface ServerTestService {
}
