/*
 * Wraps one Interaction so filter code can read it through a provider/consumer view: for a client
 * interaction the remote peer is the provider, and otherwise this side is. The provider address,
 * provider real name and canonical URL path are computed on first use and kept in fields, which
 * the read-write subclass sets back to null when it changes what they come from. Every set and
 * update method here throws RuntimeException, and exceptions passed to handleFilterException are
 * dropped.
 */
package com.ixderio.lg.interceptor.internal;

import com.ixderio.GeneralUtil;
import com.ixderio.lg.interceptor.internal.config.UplinkCfg;
import com.ixderio.lg.interceptor.sdk.Interaction;

import java.util.Map;

/**
 * Evaluation context over an interaction; every modification is rejected.
 */
public class ILReadOnlyInteractionEvalCtx extends ILInteractionEvalCtx {

  /**
   * Supplies the global variables handed to the superclass and the node real-name lookup used by
   * fetchProviderRealName.
   */
  private final UplinkCfg itsUplinkCfg;
  protected final Interaction itsInteraction;
  protected final boolean itIsClientInteraction;
  /**
   * Cached result of fetchProviderRealName; null means not computed yet or cleared, and a null
   * lookup result is simply looked up again on the next call.
   */
  protected String itsProviderRealName;
  /**
   * Cached result of fetchProviderAddr; a null result is not remembered, so an interaction with no
   * address and no URL host repeats the work on every call.
   */
  protected String itsProviderAddr;
  protected String itsUrlPath;

  public ILReadOnlyInteractionEvalCtx(UplinkCfg uplinkCfg,
                                      Map localVars,
                                      Interaction interaction,
                                      boolean clientInteraction)
  {
    super(localVars,uplinkCfg.getGlobalVars());

    itsUplinkCfg = uplinkCfg;
    itsInteraction = interaction;
    itIsClientInteraction = clientInteraction;
  }

  public boolean isClientInteraction()
  {
    return itIsClientInteraction;
  }

  public String fetchProviderAddr() {
    if (itsProviderAddr != null) {
      return itsProviderAddr;
    }

    Interaction it = this.itsInteraction;
    // A client interaction calls out, so the provider is the peer and its peer address is used;
    // otherwise this process is the provider and its own address is used.
    String addr = isClientInteraction() ? it.getPeerAddr() : it.getSelfAddr();
    // fall back on URL
    if (addr == null) {
      // The URL host may itself be null, in which case null is returned and nothing is cached.
      addr = GeneralUtil.getHostFromURL(it.getUrl());
    }

    itsProviderAddr = addr;
    return addr;
  }

  public short fetchProviderType() {
    short type;
    // Mirror of fetchConsumerType: for a client interaction the provider type is the peer type and
    // the consumer type is the platform type, and the two swap otherwise.
    if (isClientInteraction()) {
      type = itsInteraction.getPeerType();
    }
    else
    {
      type = itsInteraction.getPlatformType();
    }
    return type;
  }

  public short fetchConsumerType() {
    short type;
    if (isClientInteraction()) {
      type = itsInteraction.getPlatformType();
    }
    else
    {
      type = itsInteraction.getPeerType();
    }
    return type;
  }

  public String fetchProviderRealName() {
    if (itsProviderRealName != null) {
      return itsProviderRealName;
    }

    // The real name is derived from the cached address, so any change that clears itsProviderAddr
    // must clear itsProviderRealName as well, or a stale name would survive.
    String addr = fetchProviderAddr();
    short type = fetchProviderType();
    String realName = itsUplinkCfg.getNodeRealName(addr, type);
    itsProviderRealName = realName;
    return realName;
  }

  /**
   * Caches the canonical form of the URL until setUrlPath in the read-write subclass clears it.
   */
  public String fetchUrlPath() {
    String path = itsUrlPath;
    if (itsUrlPath != null) {
      return path;
    }

    path = itsInteraction.getUrl();
    // The canonical form is stored in itsUrlPath; a null result is not cached and is recomputed on
    // each call.
    path = GeneralUtil.canonicalURL(path);
    itsUrlPath = path;

    return path;
  }

  /**
   * Exceptions thrown by filter primitives are ignored in this context; evaluation continues.
   */
  @Override
  protected void handleFilterException(BaseFilterPrimitive p, Throwable th) {
  }

  public String getProviderFilterID() {
    return itsInteraction.getProviderFilterID();
  }

  public String getL2Name() {
    return itsInteraction.getGroupName();
  }

  public short getL2Type() {
    return itsInteraction.getAppType();
  }

  public String getL2ID() {
    return itsInteraction.getGroupID();
  }

  public String getL3Name() {
    return itsInteraction.getServiceName();
  }

  public short getL3Type() {
    return itsInteraction.getSvcType();
  }

  public String getL3ID() {
    // The service ID, like the message fields below, comes through IAgentEventSource, so the
    // interaction must also implement that interface or this cast throws ClassCastException.
    return ((IAgentEventSource)itsInteraction).getServiceID();
  }

  public String getL4Name() {
    return itsInteraction.getOpName();
  }

  public short getL4Type() {
    return itsInteraction.getOpType();
  }

  public String getL4ID() {
    return itsInteraction._getOpID();
  }

  public String getPeerAddr() {
    return itsInteraction.getPeerAddr();
  }

  public String getSelfAddr() {
    return itsInteraction.getSelfAddr();
  }

  public String getUrl() {
    return itsInteraction.getUrl();
  }

  public Object getMsgField(String name)
  {
    // A null field map gives null, the same result as a name that is not present.
    java.util.Map msgFieldValues = ((IAgentEventSource)itsInteraction).getMsgFieldValues();
    if (msgFieldValues == null)
    {
      return null;
    }
    return msgFieldValues.get(name);
  }

  public void setInternal(boolean internal) {
    // Mutation is refused with an unchecked exception, and callers that need to write use the
    // read-write subclass.
    throw new RuntimeException("Unsupported operation in this context.");
  }

  public void setL2ID(String id) {
    throw new RuntimeException("Unsupported operation in this context.");
  }

  public void setL2Name(String name) {
    throw new RuntimeException("Unsupported operation in this context.");
  }

  public void setL2Type(short type) {
    throw new RuntimeException("Unsupported operation in this context.");
  }

  public void setL3ID(String id) {
    throw new RuntimeException("Unsupported operation in this context.");
  }

  public void setL3Name(String name) {
    throw new RuntimeException("Unsupported operation in this context.");
  }

  public void setL3Type(short type) {
    throw new RuntimeException("Unsupported operation in this context.");
  }

  public void setL4ID(String id) {
    throw new RuntimeException("Unsupported operation in this context.");
  }

  public void setL4Name(String name) {
    throw new RuntimeException("Unsupported operation in this context.");
  }

  public void setL4Type(short type) {
    throw new RuntimeException("Unsupported operation in this context.");
  }

  public void setMatchedFilterID(String filterID) {
    throw new RuntimeException("Unsupported operation in this context.");
  }

  public void setMsgField(String name, String value, boolean overwrite) {
    throw new RuntimeException("Unsupported operation in this context.");
  }

  public void setPeerAddr(String addr) {
    throw new RuntimeException("Unsupported operation in this context.");
  }

  public void setSelfAddr(String addr) {
    throw new RuntimeException("Unsupported operation in this context.");
  }

  public void setUrlPath(String path) {
    throw new RuntimeException("Unsupported operation in this context.");
  }

  public void updateConsumerType(short type) {
    throw new RuntimeException("Unsupported operation in this context.");
  }

  public void updateProviderType(short type) {
    throw new RuntimeException("Unsupported operation in this context.");
  }
}
