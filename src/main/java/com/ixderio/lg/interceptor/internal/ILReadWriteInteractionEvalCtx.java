/*
 * Turns each setter of the read-only context into a write on the wrapped Interaction. Provider and
 * consumer types map onto the peer or platform type according to whether the interaction is a
 * client one. Each setter that changes an input of a cached value clears that cache: the peer
 * address for a client interaction, the self address otherwise, and always the URL path.
 */
package com.ixderio.lg.interceptor.internal;

import com.ixderio.lg.interceptor.internal.config.UplinkCfg;
import com.ixderio.lg.interceptor.sdk.Interaction;

import java.util.Map;

/**
 * Evaluation context whose setters write through to the interaction.
 */
public class ILReadWriteInteractionEvalCtx extends ILReadOnlyInteractionEvalCtx {

  public ILReadWriteInteractionEvalCtx(UplinkCfg uplinkCfg,
                                      Map localVars,
                                      Interaction interaction,
                                      boolean clientInteraction)
  {
    super(uplinkCfg,localVars,interaction,clientInteraction);
  }

  public void updateProviderType(short type) {
    // Client side: the provider is the peer, so the provider type is stored as the peer type; on
    // the server side it is the platform type.
    if (isClientInteraction()) {
      itsInteraction.setPeerType(type);
    }
    else
    {
      itsInteraction.setPlatformType(type);
    }
  }

  public void updateConsumerType(short type) {
    if (isClientInteraction()) {
      itsInteraction.setPlatformType(type);
    }
    else
    {
      itsInteraction.setPeerType(type);
    }
  }

  public void setMatchedFilterID(String filterID) {
    itsInteraction.setProviderFilterID(filterID);
  }

  public void setL2ID(String id) {
    itsInteraction.setGroupID(id);
  }

  public void setL2Name(String name) {
    itsInteraction.setGroupName(name);
  }

  public void setL2Type(short type) {
    itsInteraction.setAppType(type);
  }

  public void setL3ID(String id) {
    ((IAgentEventSource)itsInteraction).setServiceID(id);
  }

  public void setL3Name(String name) {
    itsInteraction.setServiceName(name);
  }

  public void setL3Type(short type) {
    itsInteraction.setSvcType(type);
  }

  public void setL4ID(String id) {
    itsInteraction.setOpID(id);
  }

  public void setL4Name(String name) {
    itsInteraction.setOpName(name);
  }

  public void setL4Type(short type) {
    itsInteraction.setOpType(type);
  }

  public void setPeerAddr(String addr) {
    // Only the address that fetchProviderAddr reads on this side invalidates the cached provider
    // address and real name.
    if (isClientInteraction()) {
      itsProviderRealName = null;
      itsProviderAddr = null;
    }

    itsInteraction.setPeerAddr(addr);
  }

  public void setSelfAddr(String addr) {
    if (!isClientInteraction()) {
      itsProviderRealName = null;
      itsProviderAddr = null;
    }

    itsInteraction.setSelfAddr(addr);
  }

  public void setUrlPath(String path) {
    // Before the URL is replaced, the provider address currently taken from the old URL host is
    // written into the empty peer or self address, so a new URL does not change the provider.
    // Example: a client interaction with no peer address and URL host "a" gets peer address "a",
    // then the new URL.
    if (isClientInteraction()) {
      if (getPeerAddr() == null) {
        String provider = fetchProviderAddr();
        if (provider != null) {
          setPeerAddr(provider);
          itsProviderAddr = null;
          itsProviderRealName = null;
        }
      }
    }
    else
    {
      if (getSelfAddr() == null) {
        String provider = fetchProviderAddr();
        if (provider != null) {
          setSelfAddr(provider);
        }
      }
    }

    // Clears the cached canonical path so that the next fetchUrlPath canonicalizes the new URL.
    itsUrlPath = null;
    itsInteraction.setUrl(path);
  }

  public void setMsgField(String name, String value, boolean overwrite) {
    itsInteraction.setMsgField(name,value,overwrite);
  }

  public void setInternal(boolean internal) {
    itsInteraction.setInternal(internal);
  }
}
