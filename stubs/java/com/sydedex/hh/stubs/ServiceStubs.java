package com.sydedex.hh.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;

/**
 * Stand-in for the app's auth and log services and its FTP server, on this machine: HTTP on
 * 127.0.0.1:8090 (the base URLs in R.string.url_auth_service and url_log_service) with one context
 * per service path, and FTP on 127.0.0.1:21 for user gsl/gsl with its files in target/ftp.
 * Tests start it with {@link #start()} and stop it with {@link #stop()}; main runs it alone.
 */
public class ServiceStubs {

    public final ServiceData data;
    public final FtpStub ftp;
    public final SyncService sync = new SyncService();
    private final HttpServer http;

    private ServiceStubs() throws Exception {
        data = ServiceData.load();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 8090), 0);
        http.createContext("/auth/", new AuthService(data));
        http.createContext("/log/", new LogService(data));
        http.createContext("/nutreco/", new NutrecoService(data));
        http.createContext("/sync/", sync);
        http.start();
        try {
            ftp = new FtpStub("gsl", "gsl", new File("target/ftp"));
        } catch (Exception e) {
            http.stop(0);
            throw e;
        }
    }

    public static ServiceStubs start() throws Exception {
        return new ServiceStubs();
    }

    public void stop() {
        http.stop(0);
        ftp.stop();
    }

    public static void main(String[] args) throws Exception {
        ServiceStubs stubs = start();
        System.out.println("Auth/log stand-in on http://127.0.0.1:8090/ (auth/, log/, nutreco/, sync/), FTP on 127.0.0.1:21 in " + stubs.ftp.folder.getAbsolutePath());
    }
}
