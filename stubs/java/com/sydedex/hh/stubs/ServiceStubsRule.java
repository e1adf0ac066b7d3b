package com.sydedex.hh.stubs;

import org.junit.rules.ExternalResource;

/**
 * Part of the stand-in for the auth and log services and the FTP server: a JUnit rule that starts
 * them fresh (data as in the file) before each test and stops them after it.
 */
public class ServiceStubsRule extends ExternalResource {

    public ServiceStubs stubs;

    @Override
    protected void before() throws Throwable {
        stubs = ServiceStubs.start();
    }

    @Override
    protected void after() {
        stubs.stop();
    }
}
