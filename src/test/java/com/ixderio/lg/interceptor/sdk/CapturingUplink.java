package com.ixderio.lg.interceptor.sdk;

import com.ixderio.lg.interceptor.internal.IAgentEventSource;
import com.ixderio.lg.interceptor.internal.IBaseEventSource;
import com.ixderio.lg.interceptor.internal.Uplink;
import com.ixderio.lg.interceptor.internal.config.UplinkCfg;

import java.io.File;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

/**
 * A test uplink: it keeps what the last event carried when it was notified, and gives the
 * interactions a config loaded from a text. Nothing leaves the VM.
 */
public class CapturingUplink implements Uplink {

    static {
        // Before UplinkConfig and UplinkCfg load: no uplink thread, and a config directory of its
        // own, where no agent writes.
        File dir = new File(System.getProperty("java.io.tmpdir"), "capturing-uplink-" + System.nanoTime());
        // deleteOnExit removes the directory only if it is empty when the VM exits.
        dir.mkdirs();
        dir.deleteOnExit();
        System.setProperty("com.ixderio.lg.interceptor.sdk.Uplink", CapturingUplink.class.getName());
        System.setProperty("com.ixderio.lg.uplinkconfig.directory", dir.getPath());
    }

    private UplinkCfg itsCfg;
    public long age;
    public String groupName, serviceName, opName, providerFilterID;
    public String[] checkpoints;
    public boolean includesMsg;
    public Map msgFields;

    /**
     * Installs a new uplink whose config is the given text.
     */
    public static CapturingUplink install(String configText) throws Exception {
        CapturingUplink uplink = new CapturingUplink();
        uplink.itsCfg = new UplinkCfg(UplinkCfg.SOCKET_UPLINK);
        uplink.itsCfg.load(new StringReader(configText));
        // Replaces the process-wide uplink; a test that needs the previous uplink back has to keep
        // it itself, as UplinkCfgTest does.
        UplinkConfig.setUplink(uplink);
        return uplink;
    }

    public CapturingUplink() {}
    public UplinkCfg getConfig() { return itsCfg; }
    public boolean isAgentAlive() { return true; }
    public void notifyAgent(IBaseEventSource event) {
        IAgentEventSource e = (IAgentEventSource) event;
        age = e.getAge();
        groupName = e.getGroupName();
        serviceName = e.getServiceName();
        opName = e.getOpName();
        providerFilterID = e.getProviderFilterID();
        checkpoints = e.getNewCheckpoints();
        includesMsg = e.getIncludeMsg();
        // A copy, so the captured fields stay as they were when this event was notified.
        msgFields = e.getMsgFieldValues() == null ? null : new HashMap(e.getMsgFieldValues());
    }
    public Object copyUplinkData(Object data) { return data; }
    public void shutdown() {}
}
