package com.sydedex.hh.stubs;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.io.File;
import java.util.Collections;

/**
 * Stand-in for the app's FTP server (R.string.url_gsl_ftp): Apache FtpServer on 127.0.0.1 port 21
 * (FtpUtil always connects on 21), with one user whose home is a folder under target/, emptied at
 * each start.
 */
public class FtpStub {

    public final File folder;
    private final FtpServer server;

    public FtpStub(String user, String password, File folder) throws Exception {
        this.folder = folder;
        folder.mkdirs();
        for (File old : folder.listFiles()) {
            old.delete();
        }
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(21);
        factory.addListener("default", listener.createListener());
        BaseUser account = new BaseUser();
        account.setName(user);
        account.setPassword(password);
        account.setHomeDirectory(folder.getAbsolutePath());
        account.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
        factory.getUserManager().save(account);
        server = factory.createServer();
        server.start();
    }

    public void stop() {
        server.stop();
    }
}
