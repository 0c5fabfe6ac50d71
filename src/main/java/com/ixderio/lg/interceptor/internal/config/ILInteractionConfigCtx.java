package com.ixderio.lg.interceptor.internal.config;

import com.ixderio.il.ILPrimitiveFactory;
import com.ixderio.lg.interceptor.internal.ILInteractionPrimitiveFactory;
import com.ixderio.lg.interceptor.internal.ILReadOnlyInteractionEvalCtx;
import com.ixderio.lg.interceptor.sdk.ClientInteraction;
import com.ixderio.lg.interceptor.sdk.Interaction;
import com.ixderio.util.HashKey2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * A createIL script evaluation context for extracting
 * interaction configuration data.
 */
class ILInteractionConfigCtx extends ILReadOnlyInteractionEvalCtx {

    /**
     * Built once at class load: the base primitives plus the config setter with two arguments.
     */
    static final Map PRIMITIVES = createPrimitives();
    
    private static Map createPrimitives() {
        final Map map = new HashMap(ILInteractionPrimitiveFactory.PRIMITIVES);
        Class setInteractionConfigPrimitiveClass = ILInteractionConfigCtx.setInteractionConfigPrimitiveClass;
        // The cached class may be loaded more than once without harm, so no lock is taken.
        if (setInteractionConfigPrimitiveClass == null) {
            // no need to synchronize, worse case, it may load this class
            // more then once...
            setInteractionConfigPrimitiveClass = ILInteractionConfigCtx.setInteractionConfigPrimitiveClass =
               loadClass("com.ixderio.lg.interceptor.internal.config.ILSetInteractionConfigPrimitive");
        }
        // Registered under the same name the primitive declares, so scripts resolve it to this
        // factory.
        map.put(ILSetInteractionConfigPrimitive.NAME,
                new ILPrimitiveFactory.FactoryImpl(setInteractionConfigPrimitiveClass, 2));
        return map;
    }
    /**
     * Constructor.
     * @param sharedConfig the shared configuration, also supplying the function dictionary.
     * @param interaction the interaction to operate upon.
     * @param fieldAssignments the field assignment list.
     * @param l2ID the L2ID to use if the script doesn't specify one.
     * @param l3bID the default L3bID to use, when needed.
     */
    ILInteractionConfigCtx(UplinkCfg sharedConfig, Interaction interaction, MsgFieldAssignment fieldAssignments[],
                           String l2ID, String l3bID, String l4ID) {
        super(sharedConfig, sharedConfig.getILFunctions(), interaction,
                interaction instanceof ClientInteraction);
        itsMsgFieldAssignments = fieldAssignments;
        itsL2ID = l2ID;
        itsL3ID = l3bID;
        itsL4ID = l4ID;
    }
    
    public String getL2ID() {
        return itsL2ID;
    }
    
    public String getL3ID() {
        return itsL3ID;
    }
    
    public String getL4ID() {
        return itsL4ID;
    }

    /**
     * Sets a configuration value.
     */
    void set(int key, Object value) {
        // Keys must match the constants in ILSetInteractionConfigPrimitive; unknown keys are
        // ignored silently.
        switch (key) {
        case ILSetInteractionConfigPrimitive._CHECKPOINT:
            addCheckpoint((String)value);
            break;
        case ILSetInteractionConfigPrimitive._MSG_FIELD:
            // The value must be an Integer index into the assignment array, or a cast exception
            // results.
            addMsgFieldAssignment((Integer)value);
            break;
        case ILSetInteractionConfigPrimitive._MUST_CAPTURE_PAYLOAD:
            itMustCapturePayload = ((Boolean)value).booleanValue();
            break;
        case ILSetInteractionConfigPrimitive._MUST_CAPTURE_LOG_EVENT:
            itMustCaptureLogEvents = ((Boolean)value).booleanValue();
            break;
        case ILSetInteractionConfigPrimitive._MUST_START_PATH:
            itMustStartPath = ((Boolean)value).booleanValue();
            break;
        }
    }

    /**
     * @return <code>true</code> if the current interaction must be captured.
     */
    boolean mustCapturePayload() {
        return itMustCapturePayload;
    }
    
    /**
     * @return <code>true</code> if a log event must be captured.
     */
    boolean mustCaptureLogEvents() {
        return itMustCaptureLogEvents;
    }
    
    /**
     * @return <code>true</code> if the Path must be started.
     */
    boolean mustStartPath() {
        return itMustStartPath;
    }
    
    /**
     * @return An array of checkpoints.
     */
    String[] getCheckpoints() {
        // Null means no checkpoint was ever set, distinct from an empty array.
        if (itsCheckpoints == null)
            return null;
        else {
            String[] result = new String[itsCheckpoints.size()];
            itsCheckpoints.toArray(result);
            return result;
        }
    }

    private void addCheckpoint(String label) {
        if (itsCheckpoints == null) {
            // Lazy instantiate
            itsCheckpoints = new ArrayList(4);
            itsCheckpoints.add(label);
        }
        else if (!itsCheckpoints.contains(label)) {
            // Add label iff not already present
            itsCheckpoints.add(label);
        }
    }

    /**
     * Null when no message field was matched.
     */
    Collection getMatchingAssignments() {
        if (itsMatchingMsgFieldAssignments == null)
            return null;
        else
            return itsMatchingMsgFieldAssignments.values();
    }

    /**
     * Using the supplied ID, the method locates a msg field assignment
     * dictionary entry and adds it to the map of matches.
     * @param id the dictionary ID.
     */
    private void addMsgFieldAssignment(int id) {
        // Check argument validity
        if (itsMsgFieldAssignments == null) {
            throw new RuntimeException("List of message field assignments does not match filter logic"
                    + " (referencing index " + id + ").");
        }
        // Index must fall within 0 to length minus 1; a script referring beyond the list fails
        // hard.
        if (id < 0 || id >= itsMsgFieldAssignments.length) {
            throw new RuntimeException("List of message field assignments does not match filter logic"
                + " (referencing index " + id + " out of " + itsMsgFieldAssignments.length + ").");
        }
        // Check structure
        if (itsMatchingMsgFieldAssignments == null) {
            // Lazy instantiate.
            itsMatchingMsgFieldAssignments = new HashMap();
        }
        // Get assignment and check for duplicates
        final MsgFieldAssignment msgFieldAssignment = itsMsgFieldAssignments[id];
        final String msgFieldName = msgFieldAssignment.getMsgFieldName();
        final MsgType msgType = msgFieldAssignment.getMsgType();
        // Tag the message field with message type
        final HashKey2 key = new HashKey2(msgFieldName, msgType);
        // Add to map
        if(itsMatchingMsgFieldAssignments.put(key, msgFieldAssignment) != null) {
            throw new RuntimeException("Message field \"" + msgFieldName + "\" already has an assignment for type "
                            + msgType.toString());
        }
    }

    // Loads the named class, rethrowing a missing class as NoClassDefFoundError.
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // Surfaced as an Error because the class is required for the context to work at all.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    // does not need synchronization, the worse case is that class will end up
    // being loaded more than once, when previously cached.
    static Class setInteractionConfigPrimitiveClass;

    // Final fields

    private final MsgFieldAssignment[] itsMsgFieldAssignments;

    private final String itsL2ID;

    private final String itsL3ID;
    
    private final String itsL4ID;

    // Variable fields

    private Map itsMatchingMsgFieldAssignments;

    private Collection itsCheckpoints;
    
    private boolean itMustCapturePayload;

    private boolean itMustCaptureLogEvents;

    private boolean itMustStartPath;

}
