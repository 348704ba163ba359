package com.melrolia.music.pcs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.baidu.solution.server.StoreServer;
import com.melrolia.cloudagent.provider.CloudAgentProvider;
import com.melrolia.cloudagent.service.CloudAgentService;
import com.melrolia.cloudagent.service.ICloudService;
import com.melrolia.loginservice.aidl.AccountAccessToken;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Hosts the cloud stand-ins as the device would: the storage server on loopback (one per JVM, over
 * a fresh directory, its address in pcs.sd.url), the agent's provider, the agent's service bound
 * for both of its implicit intents, and the agent's package installed.
 */
public final class CloudHost {

    public static CloudAgentService start() throws Exception {
        if (System.getProperty("pcs.sd.url") == null) {
            System.setProperty("cloud.stub.dir",
                    Files.createTempDirectory(Paths.get("target"), "cloud-stub").toString());
            int port = StoreServer.start(0).getAddress().getPort();
            System.setProperty("pcs.sd.url", "http://127.0.0.1:" + port + "/rest/2.0/structure/");
        }
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(CloudAgentProvider.class, CloudAgentProvider.AUTHORITY);
        CloudAgentService agent = Robolectric.setupService(CloudAgentService.class);
        for (String action : new String[] { ICloudService.class.getName(),
                AccountAccessToken.class.getName() }) {
            Intent intent = new Intent(action);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName("com.melrolia.cloudagent", CloudAgentService.class.getName()),
                    agent.onBind(intent));
        }
        PackageInfo agentPackage = new PackageInfo();
        agentPackage.packageName = "com.melrolia.cloudagent.baidulogin";
        shadowOf(app.getPackageManager()).installPackage(agentPackage);

        return agent;
    }
}
