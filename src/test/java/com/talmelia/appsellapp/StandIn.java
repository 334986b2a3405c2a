package com.talmelia.appsellapp;

import org.junit.rules.ExternalResource;

import standin.StandInServer;

/**
 * Each test in a new app process, with the stand-in server playing the shop's servers.
 */
public class StandIn extends ExternalResource {
    public StandInServer server;

    @Override
    protected void before() throws Throwable {
        AppHost.newProcess();
        server = new StandInServer(StandInServer.DATA).start(0);
    }

    @Override
    protected void after() {
        server.stop();
    }
}
