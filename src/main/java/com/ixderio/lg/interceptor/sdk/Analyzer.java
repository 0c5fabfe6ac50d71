/*
 * Builds one shared IAnalyzer when the class loads: a local analyzer created by reflection if that
 * succeeds, else the uplink when it implements IAnalyzer, else a RemoteAnalyzer.
 */
package com.ixderio.lg.interceptor.sdk;

import com.ixderio.lg.interceptor.internal.Uplink;
import com.ixderio.lg.interceptor.sdk.impl.RemoteAnalyzer;

public class Analyzer {
    private static final IAnalyzer itsSingleton = createSingleton();
    
    public static IAnalyzer singleton() {
        return itsSingleton;
    }
    private static IAnalyzer createSingleton() {
        try { return (IAnalyzer) Class.forName("com.ixderio.lg.agent.LocalAnalyzer").newInstance(); }
        catch (Throwable t) {}
        Uplink uplink = Interaction.getUplink();
        if (uplink instanceof IAnalyzer) return (IAnalyzer)uplink;
        return new RemoteAnalyzer();
    } 
}
